package com.brivofen.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first access and then reused. Kotlin's default lazy is synchronized, so threads share
   * one instance.
   */
  private val _vpnServerDao: Lazy<VpnServerDao> = lazy {
    VpnServerDao_Impl(this)
  }

  private val _multiHopPairDao: Lazy<MultiHopPairDao> = lazy {
    MultiHopPairDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 11 and the first hash describe the schema built below. Any entity change must update
    // the version, the hash, createAllTables and onValidateSchema together, or opening fails
    // validation.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11,
        "2ef6ecf49fd3e2f78ff6fc17876f1dda", "838a4d148f268c2e0d12f5b2731d6fc4") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The DEFAULT clauses must match the default values given in onValidateSchema, or
        // validation fails. isVisible has no default, so every insert must supply it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `vpn_servers` (`id` TEXT NOT NULL, `country` TEXT NOT NULL, `city` TEXT NOT NULL, `flag` TEXT NOT NULL, `load` INTEGER NOT NULL, `address` TEXT, `port` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `tier` TEXT NOT NULL DEFAULT 'free', `locked` INTEGER NOT NULL DEFAULT 0, `servesWhitelistBypass` INTEGER NOT NULL DEFAULT 0, `servesXdrive` INTEGER NOT NULL DEFAULT 0, `isVisible` INTEGER NOT NULL, `ipAddress` TEXT, `publicKey` TEXT, `isoCountryCode` TEXT, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `multihop_pairs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `entryCountry` TEXT NOT NULL, `exitCountry` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // This unique index allows one row per entry/exit pair. MultiHopPairDao.insert relies on
        // it to ignore duplicates.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_multihop_pairs_entryCountry_exitCountry` ON `multihop_pairs` (`entryCountry`, `exitCountry`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // This hash must equal the first hash passed to the delegate. INSERT OR REPLACE keeps a
        // single row, so running this again never adds rows.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2ef6ecf49fd3e2f78ff6fc17876f1dda')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Drops only the two entity tables; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `vpn_servers`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `multihop_pairs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that table changes reach observers such as the Flow from
        // MultiHopPairDao.getAll.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsVpnServers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key. 1 marks id as the sole
        // key column; 0 marks a column outside the key.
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
        _columnsVpnServers.put("isVisible", TableInfo.Column("isVisible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVpnServers.put("ipAddress", TableInfo.Column("ipAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVpnServers.put("publicKey", TableInfo.Column("publicKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVpnServers.put("isoCountryCode", TableInfo.Column("isoCountryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVpnServers.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVpnServers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVpnServers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVpnServers: TableInfo = TableInfo("vpn_servers", _columnsVpnServers, _foreignKeysVpnServers, _indicesVpnServers)
        val _existingVpnServers: TableInfo = TableInfo.read(connection, "vpn_servers")
        // On a mismatch, opening fails with the expected and found table layouts in the message.
        // multihop_pairs is not checked.
        if (!_infoVpnServers.equals(_existingVpnServers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vpn_servers(com.brivofen.data.db.VpnServerEntity).
              | Expected:
              |""".trimMargin() + _infoVpnServers + """

              | Found:
              |""".trimMargin() + _existingVpnServers)
        }
        val _columnsMultihopPairs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMultihopPairs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMultihopPairs.put("entryCountry", TableInfo.Column("entryCountry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMultihopPairs.put("exitCountry", TableInfo.Column("exitCountry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMultihopPairs.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMultihopPairs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMultihopPairs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMultihopPairs: MutableSet<TableInfo.Index> = mutableSetOf()
        // This must match the index created in createAllTables: same name, unique flag, column
        // order and ASC order. Any difference fails validation.
        _indicesMultihopPairs.add(TableInfo.Index("index_multihop_pairs_entryCountry_exitCountry", true, listOf("entryCountry", "exitCountry"), listOf("ASC", "ASC")))
        val _infoMultihopPairs: TableInfo = TableInfo("multihop_pairs", _columnsMultihopPairs, _foreignKeysMultihopPairs, _indicesMultihopPairs)
        val _existingMultihopPairs: TableInfo = TableInfo.read(connection, "multihop_pairs")
        if (!_infoMultihopPairs.equals(_existingMultihopPairs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |multihop_pairs(com.brivofen.data.db.MultiHopPairEntity).
              | Expected:
              |""".trimMargin() + _infoMultihopPairs + """

              | Found:
              |""".trimMargin() + _existingMultihopPairs)
        }
        // Both tables matched their declared layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only these two tables are watched. The maps are empty because no FTS or view tables are
    // declared.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vpn_servers", "multihop_pairs")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(VpnServerDao::class, VpnServerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MultiHopPairDao::class, MultiHopPairDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The empty set and empty list mean there are no automatic migrations. A version bump needs a
   * migration supplied some other way.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun vpnServerDao(): VpnServerDao = _vpnServerDao.value

  public override fun multiHopPairDao(): MultiHopPairDao = _multiHopPairDao.value
}
