/*
 * Stores entry/exit country pairs through the DAO, returning existing ids instead of inserting
 * duplicates; delete and favorite act by row id.
 */
package com.brivofen.data.multihop

import com.brivofen.data.db.MultiHopPairDao
import com.brivofen.data.db.MultiHopPairEntity
import kotlinx.coroutines.flow.Flow

/** Persists user-defined and favorited entry/exit country pairs. */
class MultiHopPairRepository(
  private val dao: MultiHopPairDao,
) {
  fun observePairs(): Flow<List<MultiHopPairEntity>> = dao.getAll()

  suspend fun savePair(entry: String, exit: String): Long {
    // Reusing the found id means saving the same entry/exit pair twice never adds a second row.
    dao.findId(entry, exit)?.let { return it }
    return dao.insert(MultiHopPairEntity(entryCountry = entry, exitCountry = exit))
  }

  suspend fun deletePair(id: Long) {
    dao.delete(id)
  }

  suspend fun setFavorite(id: Long, favorite: Boolean) {
    dao.setFavorite(id, favorite)
  }
}
