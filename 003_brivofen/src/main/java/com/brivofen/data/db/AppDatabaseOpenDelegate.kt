/*
 * Creates, drops and checks the on-disk schema for the two Room tables at version 13. Room calls
 * createAllTables for a new file, dropAllTables for a destructive fallback, and onValidateSchema
 * to compare the live tables against the expected shape. The identity hash passed to the base
 * class is the same one written into room_master_table, which lets Room notice on a later open
 * that the stored schema differs. Validation checks vpn_servers first and returns on the first
 * mismatch, so a broken multihop_pairs table is reported only once vpn_servers matches.
 */
package com.brivofen.data.db

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RemoveRedundantQualifierName",
	"UNUSED_ANONYMOUS_PARAMETER")
/**
 * Keeps the concrete database so that onOpen can start invalidation tracking on the connection
 * Room has just opened.
 */
public class AppDatabaseOpenDelegate(
	private val database: AppDatabase_Impl,
) : RoomOpenDelegate(
	13,
	"ce529c62fa3f647beb1d8e2b32a6627e",
	"5ad779b788dce5e6cdd92e572054e77a") {
	public override fun createAllTables(connection: SQLiteConnection) {
		// Column defaults here match those the migrations add, so a freshly created table and a
		// migrated one compare equal during validation.
		connection.execSQL("CREATE TABLE IF NOT EXISTS `vpn_servers` (`id` TEXT NOT NULL, `country` TEXT NOT NULL, `city` TEXT NOT NULL, `flag` TEXT NOT NULL, `load` INTEGER NOT NULL, `address` TEXT, `port` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `tier` TEXT NOT NULL DEFAULT 'free', `locked` INTEGER NOT NULL DEFAULT 0, `servesWhitelistBypass` INTEGER NOT NULL DEFAULT 0, `servesXdrive` INTEGER NOT NULL DEFAULT 0, `servesFreeXdrive` INTEGER NOT NULL DEFAULT 0, `servesMasque` INTEGER NOT NULL DEFAULT 0, `isVisible` INTEGER NOT NULL, `ipAddress` TEXT, `publicKey` TEXT, `isoCountryCode` TEXT, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
		// AUTOINCREMENT keeps pair ids from being reused after deletions, and the unique index on
		// the next line rejects a second row with the same entry and exit country.
		connection.execSQL("CREATE TABLE IF NOT EXISTS `multihop_pairs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `entryCountry` TEXT NOT NULL, `exitCountry` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
		connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_multihop_pairs_entryCountry_exitCountry` ON `multihop_pairs` (`entryCountry`, `exitCountry`)")
		connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
		// INSERT OR REPLACE on a fixed id keeps exactly one identity row and overwrites it on
		// every create.
		connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ce529c62fa3f647beb1d8e2b32a6627e')")
	}

	/**
	 * Only the two entity tables are dropped; room_master_table stays and is rewritten by the next
	 * createAllTables.
	 */
	public override fun dropAllTables(connection: SQLiteConnection) {
		connection.execSQL("DROP TABLE IF EXISTS `vpn_servers`")
		connection.execSQL("DROP TABLE IF EXISTS `multihop_pairs`")
	}

	/**
	 * Nothing runs after creation; all table setup lives in createAllTables.
	 */
	public override fun onCreate(connection: SQLiteConnection) {
	}

	public override fun onOpen(connection: SQLiteConnection) {
		database.initInvalidationTracker(connection)
	}

	/**
	 * Clears any FTS sync triggers before migrations run; neither table here is an FTS table, so
	 * this normally finds nothing to drop.
	 */
	public override fun onPreMigrate(connection: SQLiteConnection) {
		dropFtsSyncTriggers(connection)
	}

	public override fun onPostMigrate(connection: SQLiteConnection) {
	}

	/**
	 * Builds the expected TableInfo for each table and compares it with what TableInfo.read
	 * reports from the connection; a false result carries an Expected/Found message naming the
	 * table and its entity class.
	 */
	public override fun onValidateSchema(connection: SQLiteConnection):
			RoomOpenDelegate.ValidationResult {
		val _columnsVpnServers: MutableMap<String, TableInfo.Column> = mutableMapOf()
		// Arguments are name, SQL type, not-null flag, primary key position (1 for the key, 0
		// otherwise) and the default expression text, which must match the CREATE TABLE text, such
		// as 0 or the quoted 'free'.
		_columnsVpnServers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("city", TableInfo.Column("city", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("flag", TableInfo.Column("flag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("load", TableInfo.Column("load", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("address", TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("tier", TableInfo.Column("tier", "TEXT", true, 0, "'free'", TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("locked", TableInfo.Column("locked", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("servesWhitelistBypass", TableInfo.Column("servesWhitelistBypass", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("servesXdrive", TableInfo.Column("servesXdrive", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("servesFreeXdrive", TableInfo.Column("servesFreeXdrive", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
		// Columns are keyed by name, so servesMasque being declared after servesFreeXdrive in
		// CREATE TABLE but added before it by migration still validates.
		_columnsVpnServers.put("servesMasque", TableInfo.Column("servesMasque", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("isVisible", TableInfo.Column("isVisible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("ipAddress", TableInfo.Column("ipAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("publicKey", TableInfo.Column("publicKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("isoCountryCode", TableInfo.Column("isoCountryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsVpnServers.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		// Empty sets mean the live table must have no foreign keys and no indices for the
		// comparison to pass.
		val _foreignKeysVpnServers: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
		val _indicesVpnServers: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
		val _infoVpnServers: TableInfo = TableInfo("vpn_servers", _columnsVpnServers, _foreignKeysVpnServers, _indicesVpnServers)
		val _existingVpnServers: TableInfo = TableInfo.read(connection, "vpn_servers")
		if (!_infoVpnServers.equals(_existingVpnServers)) {
			return RoomOpenDelegate.ValidationResult(false, """
                    |vpn_servers(com.brivofen.data.db.VpnServerEntity).
                    | Expected:
                    |${_infoVpnServers}
                    | Found:
                    |${_existingVpnServers}
                    """.trimMargin())
		}
		val _columnsMultihopPairs: MutableMap<String, TableInfo.Column> = mutableMapOf()
		_columnsMultihopPairs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsMultihopPairs.put("entryCountry", TableInfo.Column("entryCountry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsMultihopPairs.put("exitCountry", TableInfo.Column("exitCountry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsMultihopPairs.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		_columnsMultihopPairs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
		val _foreignKeysMultihopPairs: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
		val _indicesMultihopPairs: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
		// Unique, with both columns ascending, matching the CREATE UNIQUE INDEX statement in
		// createAllTables.
		_indicesMultihopPairs.add(TableInfo.Index("index_multihop_pairs_entryCountry_exitCountry", true, listOf("entryCountry", "exitCountry"), listOf("ASC", "ASC")))
		val _infoMultihopPairs: TableInfo = TableInfo("multihop_pairs", _columnsMultihopPairs, _foreignKeysMultihopPairs, _indicesMultihopPairs)
		val _existingMultihopPairs: TableInfo = TableInfo.read(connection, "multihop_pairs")
		if (!_infoMultihopPairs.equals(_existingMultihopPairs)) {
			return RoomOpenDelegate.ValidationResult(false, """
                    |multihop_pairs(com.brivofen.data.db.MultiHopPairEntity).
                    | Expected:
                    |${_infoMultihopPairs}
                    | Found:
                    |${_existingMultihopPairs}
                    """.trimMargin())
		}
		// Reached only when both tables match their expected shape.
		return RoomOpenDelegate.ValidationResult(true, null)
	}
}
