/*
 * Holds the database file name under a fixed JVM class name.
 */
@file:JvmName("AppDatabaseKt")

package com.brivofen.data.db

const val APP_DATABASE_NAME = "brivofen_db"
