/*
 * Declares the Room database over the server and multi-hop pair tables at schema version 11, with
 * one DAO accessor per table.
 */
package com.brivofen.data.db

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@ConstructedBy(AppDatabaseConstructor::class)
@Database(
    entities = [VpnServerEntity::class, MultiHopPairEntity::class],
    version = 11,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vpnServerDao(): VpnServerDao
    abstract fun multiHopPairDao(): MultiHopPairDao
}
