/*
 * Declares the Room database at schema version 13, holding the server and multi-hop pair tables,
 * with one DAO accessor per table.
 */
package com.brivofen.data.db

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [VpnServerEntity::class, MultiHopPairEntity::class],
    version = 13,
    exportSchema = true,
)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vpnServerDao(): VpnServerDao
    abstract fun multiHopPairDao(): MultiHopPairDao
}
