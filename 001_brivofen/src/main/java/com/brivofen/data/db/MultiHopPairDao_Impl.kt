/*
 * Backs MultiHopPairDao with SQLite through Room, over the multihop_pairs table of entry and exit
 * country pairs. Writes run as suspending transactions on the database. getAll returns a Flow that
 * Room re-queries whenever multihop_pairs is written, so insert, setFavorite and delete each push
 * a fresh, re-sorted list to its collectors. Each query prepares its own statement, binds
 * arguments by 1-based index, steps it and closes it in a finally block, so no statement outlives
 * its call.
 */
package com.brivofen.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ArrayInDataClass", "CAST_NEVER_SUCCEEDS", "REDUNDANT_PROJECTION",
    "RedundantVisibilityModifier", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER",
    "LocalVariableName", "REMOVAL_NOT_ALLOWED_IN_REMAPPED_TYPE")
internal class MultiHopPairDao_Impl(
    __db: RoomDatabase,
) : MultiHopPairDao {
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by insert; it writes all five columns in the order of its
     * INSERT statement.
     */
    private val __insertAdapterOfMultiHopPairEntity: EntityInsertAdapter<MultiHopPairEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfMultiHopPairEntity = object : EntityInsertAdapter<MultiHopPairEntity>() {
            // nullif(?, 0) lets SQLite assign the id when the entity carries the default 0.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `multihop_pairs` (`id`,`entryCountry`,`exitCountry`,`isFavorite`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

            // Placeholders are bound 1 to 5 in column order; isFavorite is stored as 1 or 0, since
            // SQLite has no boolean type.
            protected override fun bind(statement: SQLiteStatement, entity: MultiHopPairEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.entryCountry)
                statement.bindText(3, entity.exitCountry)
                val _tmp: Int = if (entity.isFavorite) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                statement.bindLong(5, entity.createdAt)
            }
        }
    }

    /**
     * Runs as a write inside a transaction. Under OR IGNORE a conflicting row is skipped, and Room
     * then returns -1 instead of a row id.
     */
    public override suspend fun insert(pair: MultiHopPairEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfMultiHopPairEntity.insertAndReturnId(_connection, pair)
        _result
    }

    public override fun getAll(): Flow<List<MultiHopPairEntity>> {
        // Favorites come first, then the newest within each group: rows (fav, 100), (not, 300),
        // (fav, 200) come out as (fav, 200), (fav, 100), (not, 300).
        val _sql: String = "SELECT * FROM multihop_pairs ORDER BY isFavorite DESC, createdAt DESC"
        // A read-only query observed on multihop_pairs alone, so writes to other tables trigger no
        // new emission.
        return createFlow(__db, false, arrayOf("multihop_pairs")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are resolved by name, so SELECT * still maps correctly if the
                // columns are reordered; a missing column throws.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfEntryCountry: Int = getColumnIndexOrThrow(_stmt, "entryCountry")
                val _columnIndexOfExitCountry: Int = getColumnIndexOrThrow(_stmt, "exitCountry")
                val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<MultiHopPairEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MultiHopPairEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpEntryCountry: String
                    _tmpEntryCountry = _stmt.getText(_columnIndexOfEntryCountry)
                    val _tmpExitCountry: String
                    _tmpExitCountry = _stmt.getText(_columnIndexOfExitCountry)
                    val _tmpIsFavorite: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
                    // Any nonzero stored value reads as true.
                    _tmpIsFavorite = _tmp != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item = MultiHopPairEntity(_tmpId,_tmpEntryCountry,_tmpExitCountry,_tmpIsFavorite,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closed even when a column lookup or a read throws.
                _stmt.close()
            }
        }
    }

    /**
     * Id of the first matching row, or null when none matches. If several rows share the same
     * entry and exit, which one is returned is not fixed, because the query has no ORDER BY.
     */
    public override suspend fun findId(entry: String, exit: String): Long? {
        val _sql: String = "SELECT id FROM multihop_pairs WHERE entryCountry = ? AND exitCountry = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, entry)
                _argIndex = 2
                _stmt.bindText(_argIndex, exit)
                val _result: Long?
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Changes nothing when no row has this id; the flag is bound as 1 or 0.
     */
    public override suspend fun setFavorite(id: Long, favorite: Boolean) {
        val _sql: String = "UPDATE multihop_pairs SET isFavorite = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmp: Int = if (favorite) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the row with this id, if there is one; collectors of getAll then get the list
     * without it.
     */
    public override suspend fun delete(id: Long) {
        val _sql: String = "DELETE FROM multihop_pairs WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty: every column maps straight to Long, String or Boolean, so no type converter is
         * needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
