@file:JvmName("AppDatabaseMigrationsKt")

package com.brivofen.data.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers

/**
 * Upgrades from below version 5, or any version step without a matching entry here, fall to the
 * destructive fallback and lose all tables.
 */
private const val VERSION_5_ISO_COUNTRY = 5
private const val VERSION_6_SERVER_LOCKED = 6
private const val VERSION_7_SERVER_METERED = 7
private const val VERSION_8_METERED_DROPPED = 8
private const val VERSION_9_SERVER_TIER = 9
private const val VERSION_10_WHITELIST_BYPASS = 10
/**
 * Must equal the version declared on AppDatabase; raising that without a migration ending at the
 * new value wipes the database.
 */
private const val VERSION_11_XDRIVE = 11

/**
 * Ordered, explicit migration list — one entry per schema version bump.
 */
private val APP_DATABASE_MIGRATIONS: List<Migration> = listOf(
    // v6: add the `locked` column and clear the servers so they are fetched again.
    object : Migration(VERSION_5_ISO_COUNTRY, VERSION_6_SERVER_LOCKED) {
        override fun migrate(connection: SQLiteConnection) {
            SQLite.execSQL(connection, "ALTER TABLE vpn_servers ADD COLUMN locked INTEGER NOT NULL DEFAULT 0")
            // Existing rows would keep the default 0 for locked whatever their real state, so they
            // are deleted and fetched again.
            SQLite.execSQL(connection, "DELETE FROM vpn_servers")
        }
    },

    // v7: add the `metered` column and clear the servers.
    object : Migration(VERSION_6_SERVER_LOCKED, VERSION_7_SERVER_METERED) {
        override fun migrate(connection: SQLiteConnection) {
            SQLite.execSQL(connection, "ALTER TABLE vpn_servers ADD COLUMN metered INTEGER NOT NULL DEFAULT 0")
            SQLite.execSQL(connection, "DELETE FROM vpn_servers")
        }
    },

    // v8: drop the `metered` column.
    object : Migration(VERSION_7_SERVER_METERED, VERSION_8_METERED_DROPPED) {
        override fun migrate(connection: SQLiteConnection) {
            SQLite.execSQL(connection, "ALTER TABLE vpn_servers DROP COLUMN metered")
        }
    },

    // v9: `tier` replaces `isPremium`; the servers are cleared.
    object : Migration(VERSION_8_METERED_DROPPED, VERSION_9_SERVER_TIER) {
        override fun migrate(connection: SQLiteConnection) {
            // isPremium is not copied into tier, so every old row would read 'free'; the delete
            // below removes them.
            SQLite.execSQL(connection, "ALTER TABLE vpn_servers ADD COLUMN tier TEXT NOT NULL DEFAULT 'free'")
            SQLite.execSQL(connection, "ALTER TABLE vpn_servers DROP COLUMN isPremium")
            SQLite.execSQL(connection, "DELETE FROM vpn_servers")
        }
    },

    // v10: add the `servesWhitelistBypass` flag.
    object : Migration(VERSION_9_SERVER_TIER, VERSION_10_WHITELIST_BYPASS) {
        // No delete here, so existing servers read the flag as false.
        override fun migrate(connection: SQLiteConnection) {
            SQLite.execSQL(
                connection,
                "ALTER TABLE vpn_servers ADD COLUMN servesWhitelistBypass INTEGER NOT NULL DEFAULT 0",
            )
        }
    },

    // v11: add the `servesXdrive` flag.
    object : Migration(VERSION_10_WHITELIST_BYPASS, VERSION_11_XDRIVE) {
        override fun migrate(connection: SQLiteConnection) {
            SQLite.execSQL(
                connection,
                "ALTER TABLE vpn_servers ADD COLUMN servesXdrive INTEGER NOT NULL DEFAULT 0",
            )
        }
    },
)

/**
 * Shared builder configuration: bundled SQLite driver, IO query context, the migrations
 * above and destructive fallback for any other version change.
 */
fun RoomDatabase.Builder<AppDatabase>.withAppDefaults(): RoomDatabase.Builder<AppDatabase> =
    setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .apply { APP_DATABASE_MIGRATIONS.forEach(::addMigrations) }
        .fallbackToDestructiveMigration(dropAllTables = true)
