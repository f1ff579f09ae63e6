package com.brivofen.data.db

import androidx.room.RoomDatabaseConstructor

/**
 * Room instantiates the generated `AppDatabase_Impl` through this [RoomDatabaseConstructor]
 * object's `initialize()` function.
 */
object AppDatabaseConstructor : RoomDatabaseConstructor<AppDatabase> {
    /**
     * Creates a new instance on every call.
     */
    override fun initialize(): AppDatabase = AppDatabase_Impl()
}
