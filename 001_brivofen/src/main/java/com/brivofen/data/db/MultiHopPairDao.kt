/*
 * Reads, adds, flags and removes stored entry/exit country pairs; getAll streams the list, while
 * findId and insert let callers reuse an existing pair.
 */
package com.brivofen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MultiHopPairDao {

    /**
     * Favorites come first, and within each group the newest createdAt leads.
     */
    @Query("SELECT * FROM multihop_pairs ORDER BY isFavorite DESC, createdAt DESC")
    fun getAll(): Flow<List<MultiHopPairEntity>>

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT id FROM multihop_pairs WHERE entryCountry = :entry AND exitCountry = :exit LIMIT 1")
    suspend fun findId(entry: String, exit: String): Long?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(pair: MultiHopPairEntity): Long

    @Query("UPDATE multihop_pairs SET isFavorite = :favorite WHERE id = :id")
    suspend fun setFavorite(id: Long, favorite: Boolean)

    @Query("DELETE FROM multihop_pairs WHERE id = :id")
    suspend fun delete(id: Long)
}
