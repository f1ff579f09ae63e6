/*
 * Room data-access contract for the vpn_servers cache. Reads come back as a country-ordered Flow
 * plus the newest cachedAt stamp, and writes either merge rows by primary key or swap the whole
 * table at once.
 */
package com.brivofen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import kotlinx.coroutines.flow.Flow

@Dao
interface VpnServerDao {

    @Query("SELECT * FROM vpn_servers ORDER BY country ASC")
    fun getAllServers(): Flow<List<VpnServerEntity>>

    @Query("SELECT MAX(cachedAt) FROM vpn_servers")
    suspend fun lastCachedAtMillis(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(servers: List<VpnServerEntity>)

    @Query("DELETE FROM vpn_servers")
    suspend fun deleteAll()

    /**
     * The transaction makes the delete and the insert succeed or fail together, so a failed insert
     * leaves the old rows in place.
     */
    @Transaction
    suspend fun replaceAll(servers: List<VpnServerEntity>) {
        deleteAll()
        insertAll(servers)
    }

    /** Marks the server with the given id as locked. */
    @Query("UPDATE vpn_servers SET locked = 1 WHERE id = :serverId")
    suspend fun markLocked(serverId: String)
}
