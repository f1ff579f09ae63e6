/*
 * Implements VpnServerDao on a RoomDatabase by preparing SQLite statements on connections handed
 * out by Room. Inserts go through one adapter, built once in init, whose bind step maps each
 * VpnServerEntity field to a numbered placeholder, while the delete and update methods prepare
 * their own statements. The full-list read is wrapped by createFlow so it reruns after writes to
 * vpn_servers, and the timestamp read runs once inside performSuspending. replaceAll opens a
 * transaction and calls the same deleteAll and insertAll, so both steps commit or roll back
 * together.
 */
package com.brivofen.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ArrayInDataClass", "CAST_NEVER_SUCCEEDS", "REDUNDANT_PROJECTION",
    "RedundantVisibilityModifier", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER",
    "LocalVariableName", "REMOVAL_NOT_ALLOWED_IN_REMAPPED_TYPE")
/**
 * Holds the database and the insert adapter, and reads no other state, so every call depends only
 * on its arguments and the table contents.
 */
internal class VpnServerDao_Impl(
    __db: RoomDatabase,
) : VpnServerDao {
    private val __db: RoomDatabase

    /**
     * Reused by every insertAll call, so the INSERT text and its binding rules are defined in
     * exactly one place.
     */
    private val __insertAdapterOfVpnServerEntity: EntityInsertAdapter<VpnServerEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfVpnServerEntity = object : EntityInsertAdapter<VpnServerEntity>() {
            // OR REPLACE mirrors the REPLACE conflict strategy: a row whose id already exists is
            // removed and the new one is written in its place. The column list order fixes
            // placeholder numbers 1 to 21, which bind must follow exactly.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vpn_servers` (`id`,`country`,`city`,`flag`,`load`,`address`,`port`,`isActive`,`lat`,`lon`,`tier`,`locked`,`servesWhitelistBypass`,`servesXdrive`,`servesFreeXdrive`,`servesMasque`,`isVisible`,`ipAddress`,`publicKey`,`isoCountryCode`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Booleans are stored as 0 or 1 and nullable strings are bound as SQL NULL. For
            // example, an entity with locked = true and publicKey = null binds 1 at index 12 and
            // NULL at index 19.
            protected override fun bind(statement: SQLiteStatement, entity: VpnServerEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.country)
                statement.bindText(3, entity.city)
                statement.bindText(4, entity.flag)
                // load and port are Int fields widened to Long because SQLite integers are bound
                // as 64-bit values.
                statement.bindLong(5, entity.load.toLong())
                val _tmpAddress: String? = entity.address
                if (_tmpAddress == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpAddress)
                }
                statement.bindLong(7, entity.port.toLong())
                val _tmp: Int = if (entity.isActive) 1 else 0
                statement.bindLong(8, _tmp.toLong())
                statement.bindDouble(9, entity.lat)
                statement.bindDouble(10, entity.lon)
                statement.bindText(11, entity.tier)
                val _tmp_1: Int = if (entity.locked) 1 else 0
                statement.bindLong(12, _tmp_1.toLong())
                val _tmp_2: Int = if (entity.servesWhitelistBypass) 1 else 0
                statement.bindLong(13, _tmp_2.toLong())
                val _tmp_3: Int = if (entity.servesXdrive) 1 else 0
                statement.bindLong(14, _tmp_3.toLong())
                val _tmp_4: Int = if (entity.servesFreeXdrive) 1 else 0
                statement.bindLong(15, _tmp_4.toLong())
                val _tmp_5: Int = if (entity.servesMasque) 1 else 0
                statement.bindLong(16, _tmp_5.toLong())
                val _tmp_6: Int = if (entity.isVisible) 1 else 0
                statement.bindLong(17, _tmp_6.toLong())
                val _tmpIpAddress: String? = entity.ipAddress
                if (_tmpIpAddress == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindText(18, _tmpIpAddress)
                }
                val _tmpPublicKey: String? = entity.publicKey
                if (_tmpPublicKey == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindText(19, _tmpPublicKey)
                }
                val _tmpIsoCountryCode: String? = entity.isoCountryCode
                if (_tmpIsoCountryCode == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindText(20, _tmpIsoCountryCode)
                }
                // cachedAt is stored unchanged, and lastCachedAtMillis later reads the largest of
                // these values.
                statement.bindLong(21, entity.cachedAt)
            }
        }
    }

    /**
     * The false/true flags ask for a writable connection inside a transaction, so all rows of one
     * list commit together. An empty list writes nothing.
     */
    public override suspend fun insertAll(servers: List<VpnServerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfVpnServerEntity.insert(_connection, servers)
    }

    /**
     * deleteAll and insertAll run within this outer transaction, so an exception in the insert
     * rolls back the delete too. Passing an empty list leaves the table empty.
     */
    public override suspend fun replaceAll(servers: List<VpnServerEntity>): Unit = performInTransactionSuspending(__db) {
        deleteAll()
        insertAll(servers)
    }

    public override fun getAllServers(): Flow<List<VpnServerEntity>> {
        val _sql: String = "SELECT * FROM vpn_servers ORDER BY country ASC"
        // Observing "vpn_servers" makes any committed write to that table rerun this block and
        // emit a fresh list; false means the read is not wrapped in a transaction.
        return createFlow(__db, false, arrayOf("vpn_servers")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are looked up by name once per query rather than assumed from
                // SELECT * order. A missing column throws here, before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
                val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
                val _columnIndexOfFlag: Int = getColumnIndexOrThrow(_stmt, "flag")
                val _columnIndexOfLoad: Int = getColumnIndexOrThrow(_stmt, "load")
                val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
                val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
                val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
                val _columnIndexOfTier: Int = getColumnIndexOrThrow(_stmt, "tier")
                val _columnIndexOfLocked: Int = getColumnIndexOrThrow(_stmt, "locked")
                val _columnIndexOfServesWhitelistBypass: Int = getColumnIndexOrThrow(_stmt, "servesWhitelistBypass")
                val _columnIndexOfServesXdrive: Int = getColumnIndexOrThrow(_stmt, "servesXdrive")
                val _columnIndexOfServesFreeXdrive: Int = getColumnIndexOrThrow(_stmt, "servesFreeXdrive")
                val _columnIndexOfServesMasque: Int = getColumnIndexOrThrow(_stmt, "servesMasque")
                val _columnIndexOfIsVisible: Int = getColumnIndexOrThrow(_stmt, "isVisible")
                val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
                val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
                val _columnIndexOfIsoCountryCode: Int = getColumnIndexOrThrow(_stmt, "isoCountryCode")
                val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
                val _result: MutableList<VpnServerEntity> = mutableListOf()
                // Each step() moves to the next row and returns false after the last one, so an
                // empty table yields an empty list.
                while (_stmt.step()) {
                    val _item: VpnServerEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCountry: String
                    _tmpCountry = _stmt.getText(_columnIndexOfCountry)
                    val _tmpCity: String
                    _tmpCity = _stmt.getText(_columnIndexOfCity)
                    val _tmpFlag: String
                    _tmpFlag = _stmt.getText(_columnIndexOfFlag)
                    val _tmpLoad: Int
                    // The narrowing toInt() reverses the widening done in bind.
                    _tmpLoad = _stmt.getLong(_columnIndexOfLoad).toInt()
                    val _tmpAddress: String?
                    if (_stmt.isNull(_columnIndexOfAddress)) {
                        _tmpAddress = null
                    } else {
                        _tmpAddress = _stmt.getText(_columnIndexOfAddress)
                    }
                    val _tmpPort: Int
                    _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    // Any non-zero value counts as true, not just the 1 that bind writes.
                    _tmpIsActive = _tmp != 0
                    val _tmpLat: Double
                    _tmpLat = _stmt.getDouble(_columnIndexOfLat)
                    val _tmpLon: Double
                    _tmpLon = _stmt.getDouble(_columnIndexOfLon)
                    val _tmpTier: String
                    _tmpTier = _stmt.getText(_columnIndexOfTier)
                    val _tmpLocked: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfLocked).toInt()
                    _tmpLocked = _tmp_1 != 0
                    val _tmpServesWhitelistBypass: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfServesWhitelistBypass).toInt()
                    _tmpServesWhitelistBypass = _tmp_2 != 0
                    val _tmpServesXdrive: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfServesXdrive).toInt()
                    _tmpServesXdrive = _tmp_3 != 0
                    val _tmpServesFreeXdrive: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfServesFreeXdrive).toInt()
                    _tmpServesFreeXdrive = _tmp_4 != 0
                    val _tmpServesMasque: Boolean
                    val _tmp_5: Int
                    _tmp_5 = _stmt.getLong(_columnIndexOfServesMasque).toInt()
                    _tmpServesMasque = _tmp_5 != 0
                    val _tmpIsVisible: Boolean
                    val _tmp_6: Int
                    _tmp_6 = _stmt.getLong(_columnIndexOfIsVisible).toInt()
                    _tmpIsVisible = _tmp_6 != 0
                    val _tmpIpAddress: String?
                    if (_stmt.isNull(_columnIndexOfIpAddress)) {
                        _tmpIpAddress = null
                    } else {
                        _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
                    }
                    val _tmpPublicKey: String?
                    if (_stmt.isNull(_columnIndexOfPublicKey)) {
                        _tmpPublicKey = null
                    } else {
                        _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
                    }
                    val _tmpIsoCountryCode: String?
                    if (_stmt.isNull(_columnIndexOfIsoCountryCode)) {
                        _tmpIsoCountryCode = null
                    } else {
                        _tmpIsoCountryCode = _stmt.getText(_columnIndexOfIsoCountryCode)
                    }
                    val _tmpCachedAt: Long
                    _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
                    // Arguments are positional and must follow the constructor's parameter order.
                    // A reorder of same-typed fields, such as lat and lon, would compile but swap
                    // the values.
                    _item = VpnServerEntity(_tmpId,_tmpCountry,_tmpCity,_tmpFlag,_tmpLoad,_tmpAddress,_tmpPort,_tmpIsActive,_tmpLat,_tmpLon,_tmpTier,_tmpLocked,_tmpServesWhitelistBypass,_tmpServesXdrive,_tmpServesFreeXdrive,_tmpServesMasque,_tmpIsVisible,_tmpIpAddress,_tmpPublicKey,_tmpIsoCountryCode,_tmpCachedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or row read
                // throws.
                _stmt.close()
            }
        }
    }

    /**
     * MAX over an empty table still returns one row holding NULL, so the result is null when
     * nothing is cached. With rows cached at 1000 and 2500 it returns 2500.
     */
    public override suspend fun lastCachedAtMillis(): Long? {
        val _sql: String = "SELECT MAX(cachedAt) FROM vpn_servers"
        // Read-only, without a transaction, because the single aggregate query cannot see a
        // half-applied change.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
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
     * Removes every row. When called directly it runs in its own write transaction, and within
     * replaceAll it joins the outer one.
     */
    public override suspend fun deleteAll() {
        val _sql: String = "DELETE FROM vpn_servers"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // One step() executes the DELETE; it produces no rows to read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets only the locked column to 1 and leaves the other fields as they were. An id that
     * matches no row changes nothing and raises no error.
     */
    public override suspend fun markLocked(serverId: String) {
        val _sql: String = "UPDATE vpn_servers SET locked = 1 WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // serverId fills the single placeholder, so its text is never spliced into the SQL
                // string.
                _stmt.bindText(_argIndex, serverId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list, so no converter classes have to be supplied for this DAO.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
