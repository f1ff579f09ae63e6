/*
 * Gives Room the concrete database. The open delegate handles schema setup and checks, and the
 * invalidation tracker watches the vpn_servers and multihop_pairs tables. Each DAO accessor hands
 * out one lazily built instance bound to this database. No auto-migrations or migration specs are
 * registered here, and converter needs are taken from each DAO implementation.
 */
package com.brivofen.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first vpnServerDao() call and then reused; Kotlin's default lazy is synchronized,
   * so concurrent first calls still share one instance.
   */
  private val _vpnServerDao: Lazy<VpnServerDao> = lazy {
    VpnServerDao_Impl(this)
  }

  private val _multiHopPairDao: Lazy<MultiHopPairDao> = lazy {
    MultiHopPairDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema (version 13, identity hash, tables and their checks) lives in AppDatabaseOpenDelegate.
    val _openDelegate: RoomOpenDelegate = AppDatabaseOpenDelegate(this)
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Writes to these two tables are what wake observers such as the Flow from
    // MultiHopPairDao.getAll(); no shadow tables or views are mapped.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vpn_servers", "multihop_pairs")
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Keyed by DAO interface, each entry lists the converter classes that the matching
    // implementation reports.
    _typeConvertersMap.put(VpnServerDao::class, VpnServerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MultiHopPairDao::class, MultiHopPairDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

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

  /** Lets [AppDatabaseOpenDelegate] start invalidation tracking on a connection Room just opened. */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }
}
