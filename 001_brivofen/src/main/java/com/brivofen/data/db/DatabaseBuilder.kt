/*
 * Points a Room builder at brivofen_db inside the app's database subdirectory by absolute path,
 * and applies the app-wide default builder settings.
 */
package com.brivofen.data.db

import androidx.room.Room
import androidx.room.RoomDatabase
import com.brivofen.util.DesktopAppPaths
import java.io.File

private const val DATABASE_DIR_NAME = "database"

fun getDatabaseBuilder(): RoomDatabase.Builder<AppDatabase> {
    val dbFile = File(DesktopAppPaths.subdir(DATABASE_DIR_NAME), "brivofen_db")
    return Room.databaseBuilder<AppDatabase>(
        name = dbFile.absolutePath,
        factory = { AppDatabaseConstructor.initialize() }
    ).withAppDefaults()
}
