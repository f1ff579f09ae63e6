/*
 * Stand-in for androidx.sqlite:sqlite-bundled's BundledSQLiteDriver, which is not served for the
 * JVM here. It is a small SQLiteDriver over org.xerial:sqlite-jdbc: one JDBC connection per
 * opened connection, one PreparedStatement per prepared statement; SQLite does the real work.
 */
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        JdbcConnection(sqlite { DriverManager.getConnection("jdbc:sqlite:$fileName") })
}

/** Driver errors reach Room as [SQLiteException], as the native driver's do. */
private inline fun <T> sqlite(block: () -> T): T = try {
    block()
} catch (e: SQLException) {
    throw SQLiteException(e.message ?: e.toString()).apply { initCause(e) }
}

private class JdbcConnection(private val jdbc: Connection) : SQLiteConnection {
    override fun prepare(sql: String): SQLiteStatement = JdbcStatement(sqlite { jdbc.prepareStatement(sql) })

    // JDBC does not report SQLite's autocommit state: a deferred BEGIN fails only inside a transaction.
    override fun inTransaction(): Boolean = sqlite {
        try {
            jdbc.createStatement().use { it.execute("BEGIN") }
        } catch (e: SQLException) {
            if (e.message?.contains("within a transaction") == true) return true
            throw e
        }
        jdbc.createStatement().use { it.execute("COMMIT") }
        false
    }

    override fun close() = sqlite { jdbc.close() }
}

private class JdbcStatement(private val ps: PreparedStatement) : SQLiteStatement {
    /** Rows of a running query; null before the first step and after a reset. */
    private var rows: ResultSet? = null
    private var done = false

    // Read at prepare time: sqlite-jdbc forgets a statement's columns once its rows are closed, and
    // has no metadata at all for a statement without columns.
    private val columns: List<String> = try {
        ps.metaData.let { md -> (1..md.columnCount).map { md.getColumnName(it) } }
    } catch (e: SQLException) {
        emptyList()
    }

    override fun bindBlob(index: Int, value: ByteArray) = sqlite { ps.setBytes(index, value) }
    override fun bindDouble(index: Int, value: Double) = sqlite { ps.setDouble(index, value) }
    override fun bindLong(index: Int, value: Long) = sqlite { ps.setLong(index, value) }
    override fun bindText(index: Int, value: String) = sqlite { ps.setString(index, value) }
    override fun bindNull(index: Int) = sqlite { ps.setNull(index, Types.NULL) }

    private fun row(): ResultSet = rows ?: throw SQLiteException("no row to read")
    override fun getBlob(index: Int): ByteArray = sqlite { row().getBytes(index + 1) ?: ByteArray(0) }
    override fun getDouble(index: Int): Double = sqlite { row().getDouble(index + 1) }
    override fun getLong(index: Int): Long = sqlite { row().getLong(index + 1) }
    override fun getText(index: Int): String = sqlite { row().getString(index + 1) ?: "" }
    override fun isNull(index: Int): Boolean = getColumnType(index) == SQLITE_DATA_NULL

    override fun getColumnCount(): Int = columns.size
    override fun getColumnName(index: Int): String = columns[index]
    override fun getColumnType(index: Int): Int = when (sqlite { row().getObject(index + 1) }) {
        null -> SQLITE_DATA_NULL
        is Int, is Long -> SQLITE_DATA_INTEGER
        is Number -> SQLITE_DATA_FLOAT
        is ByteArray -> SQLITE_DATA_BLOB
        else -> SQLITE_DATA_TEXT
    }

    override fun step(): Boolean = sqlite {
        if (done) return false
        val rs = rows ?: if (ps.execute()) ps.resultSet.also { rows = it } else null
        (rs?.next() == true).also { done = !it }
    }

    override fun reset() = sqlite {
        rows?.close()
        rows = null
        done = false
    }

    override fun clearBindings() = sqlite { ps.clearParameters() }

    override fun close() = sqlite {
        rows?.close()
        ps.close()
    }
}
