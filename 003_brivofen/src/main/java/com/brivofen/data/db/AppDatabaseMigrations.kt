/*
 * Chains Room migrations that carry the vpn_servers table from schema version 5 up to 13, and
 * installs them on a database builder together with a bundled SQLite driver and the IO dispatcher.
 * Room runs the steps in sequence, so a version 7 file goes through 7→8 and onward to 12→13.
 * Several steps also empty vpn_servers, so rows cached under an older shape never show up with the
 * new columns. A starting version with no path here falls back to dropping and recreating the
 * tables.
 */
package com.brivofen.data.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers

private const val VERSION_5_ISO_COUNTRY = 5
private const val VERSION_6_SERVER_LOCKED = 6
private const val VERSION_7_SERVER_METERED = 7
private const val VERSION_8_METERED_DROPPED = 8
private const val VERSION_9_SERVER_TIER = 9
private const val VERSION_10_WHITELIST_BYPASS = 10
private const val VERSION_11_XDRIVE = 11
private const val VERSION_12_MASQUE = 12
private const val VERSION_13_FREE_XDRIVE = 13

private val APP_DATABASE_MIGRATIONS: List<Migration> = listOf(
    object : Migration(VERSION_5_ISO_COUNTRY, VERSION_6_SERVER_LOCKED) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN locked INTEGER NOT NULL DEFAULT 0",
            )
            // Clearing the table after adding locked means no row afterwards carries a default 0
            // instead of a freshly filled value.
            connection.execSQL("DELETE FROM vpn_servers")
        }
    },
    object : Migration(VERSION_6_SERVER_LOCKED, VERSION_7_SERVER_METERED) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN metered INTEGER NOT NULL DEFAULT 0",
            )
            connection.execSQL("DELETE FROM vpn_servers")
        }
    },
    object : Migration(VERSION_7_SERVER_METERED, VERSION_8_METERED_DROPPED) {
        override fun migrate(connection: SQLiteConnection) {
            // This step only removes the column added one step earlier and deletes no rows, so
            // cached servers keep their other values.
            connection.execSQL("ALTER TABLE vpn_servers DROP COLUMN metered")
        }
    },
    object : Migration(VERSION_8_METERED_DROPPED, VERSION_9_SERVER_TIER) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN tier TEXT NOT NULL DEFAULT 'free'",
            )
            // isPremium is dropped rather than converted, and the delete below removes rows whose
            // tier would otherwise all read 'free'.
            connection.execSQL("ALTER TABLE vpn_servers DROP COLUMN isPremium")
            connection.execSQL("DELETE FROM vpn_servers")
        }
    },
    object : Migration(VERSION_9_SERVER_TIER, VERSION_10_WHITELIST_BYPASS) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN servesWhitelistBypass INTEGER NOT NULL DEFAULT 0",
            )
        }
    },
    object : Migration(VERSION_10_WHITELIST_BYPASS, VERSION_11_XDRIVE) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN servesXdrive INTEGER NOT NULL DEFAULT 0",
            )
        }
    },
    object : Migration(VERSION_11_XDRIVE, VERSION_12_MASQUE) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN servesMasque INTEGER NOT NULL DEFAULT 0",
            )
        }
    },
    object : Migration(VERSION_12_MASQUE, VERSION_13_FREE_XDRIVE) {
        override fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                "ALTER TABLE vpn_servers ADD COLUMN servesFreeXdrive INTEGER NOT NULL DEFAULT 0",
            )
        }
    },
)

/**
 * Returns the builder with the bundled driver, queries on Dispatchers.IO, the migration chain and
 * a destructive fallback, so opening a file older than version 5 drops the tables rather than
 * failing.
 */
fun RoomDatabase.Builder<AppDatabase>.withAppDefaults(): RoomDatabase.Builder<AppDatabase> =
    setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .apply {
            // Room chooses the path by each migration's start and end versions, not by its
            // position in this list.
            APP_DATABASE_MIGRATIONS.forEach { addMigrations(it) }
        }
        .fallbackToDestructiveMigration(dropAllTables = true)
