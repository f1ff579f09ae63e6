package com.brivofen.data.db

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.VpnServer
import com.brivofen.data.server.ServerTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class AppDatabaseTest {
    companion object {
        /** One data folder per process: the program resolves it once. */
        @JvmStatic
        @TempDir
        lateinit var home: Path
    }

    private fun graph() = AppGraph(StartSettings(dataHome = home.toString(), apiBaseUrl = "http://127.0.0.1:9/"))

    @BeforeEach
    fun freshDatabase() {
        graph().use { g -> File(g.dataDir, "database").deleteRecursively() }
    }

    @Test
    fun replacedServersAreReadBackAfterReopening() = runTest {
        val servers = listOf(
            VpnServer(id = "de1", country = "Germany", city = "Berlin", flag = "DE", load = 40, address = "10.0.0.1",
                tier = ServerTier.PREMIUM, servesXdrive = true),
            VpnServer(id = "nl1", country = "Netherlands", city = "Amsterdam", flag = "NL", publicKey = "k"),
        )
        graph().use { g ->
            g.vpnServerDao.replaceAll(listOf(VpnServer(id = "old", country = "Old", city = "", flag = "").toEntity()))
            g.vpnServerDao.replaceAll(servers.map { it.toEntity() })
            g.vpnServerDao.markLocked("nl1")
        }
        graph().use { g ->
            assertTrue(File(g.dataDir, "database/$APP_DATABASE_NAME").isFile)
            val read = g.vpnServerDao.getAllServers().first().map { it.toDomain() }
            assertEquals(listOf(servers[0], servers[1].copy(locked = true)), read)
            assertNotNull(g.vpnServerDao.lastCachedAtMillis())
        }
    }

    @Test
    fun pairIsSavedMadeFavouriteAndDeleted() = runTest {
        graph().use { g ->
            val pairs = g.multiHopPairRepository
            val first = pairs.savePair("DE", "NL")
            val second = pairs.savePair("CH", "SE")
            assertEquals(first, pairs.savePair("DE", "NL"))
            assertNotEquals(first, second)
            // The open flow sees the change: Room's invalidation tracker runs over the driver.
            val saved = withContext(Dispatchers.IO) {
                val favourite = async { pairs.observePairs().first { list -> list.any { it.isFavorite } } }
                delay(200)
                pairs.setFavorite(first, true)
                withTimeout(10_000) { favourite.await() }
            }
            assertEquals(listOf(first to true, second to false), saved.map { it.id to it.isFavorite })
            pairs.deletePair(first)
            assertEquals(listOf("CH" to "SE"), pairs.observePairs().first().map { it.entryCountry to it.exitCountry })
        }
    }

    /** Writes a version-[version] file with the given layout of vpn_servers and one row in each table. */
    private fun writeOldFile(g: AppGraph, version: Int, serverColumns: String, serverRow: String) {
        val file = File(g.dataDir, "database/$APP_DATABASE_NAME").apply { parentFile.mkdirs() }
        DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
            c.createStatement().use { s ->
                s.execute("CREATE TABLE vpn_servers ($serverColumns, PRIMARY KEY(id))")
                s.execute("INSERT INTO vpn_servers VALUES ($serverRow)")
                s.execute("CREATE TABLE multihop_pairs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, entryCountry TEXT NOT NULL, exitCountry TEXT NOT NULL, isFavorite INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
                s.execute("CREATE UNIQUE INDEX index_multihop_pairs_entryCountry_exitCountry ON multihop_pairs (entryCountry, exitCountry)")
                s.execute("INSERT INTO multihop_pairs (entryCountry, exitCountry, isFavorite, createdAt) VALUES ('DE', 'NL', 1, 5)")
                s.execute("PRAGMA user_version = $version")
            }
        }
    }

    private val v10Columns = "id TEXT NOT NULL, country TEXT NOT NULL, city TEXT NOT NULL, flag TEXT NOT NULL, " +
        "load INTEGER NOT NULL, address TEXT, port INTEGER NOT NULL, isActive INTEGER NOT NULL, lat REAL NOT NULL, " +
        "lon REAL NOT NULL, tier TEXT NOT NULL DEFAULT 'free', locked INTEGER NOT NULL DEFAULT 0, " +
        "servesWhitelistBypass INTEGER NOT NULL DEFAULT 0, isVisible INTEGER NOT NULL, ipAddress TEXT, " +
        "publicKey TEXT, isoCountryCode TEXT, cachedAt INTEGER NOT NULL"

    @Test
    fun version10FileKeepsItsRowsThroughTheMigrations() = runTest {
        graph().use { g ->
            writeOldFile(g, 10, v10Columns,
                "'fi1', 'Finland', 'Helsinki', 'FI', 7, NULL, 443, 1, 60.1, 24.9, 'whitelist', 0, 1, 1, NULL, NULL, 'FI', 99")
            val server = g.vpnServerDao.getAllServers().first().single()
            assertEquals("fi1", server.id)
            assertTrue(server.servesWhitelistBypass)
            assertEquals(ServerTier.WHITELIST, server.toDomain().tier)
            assertEquals(false, server.servesXdrive || server.servesMasque || server.servesFreeXdrive)
            assertEquals(listOf("DE" to "NL"), g.multiHopPairRepository.observePairs().first().map { it.entryCountry to it.exitCountry })
        }
    }

    @Test
    fun version4FileWithoutMigrationPathIsRecreatedEmpty() = runTest {
        graph().use { g ->
            writeOldFile(g, 4, "id TEXT NOT NULL, country TEXT NOT NULL", "'x', 'X'")
            assertEquals(emptyList(), g.vpnServerDao.getAllServers().first())
            assertEquals(emptyList(), g.multiHopPairDao.getAll().first())
            g.vpnServerDao.replaceAll(listOf(VpnServer(id = "a", country = "A", city = "", flag = "").toEntity()))
            assertEquals(listOf("a"), g.vpnServerDao.getAllServers().first().map { it.id })
        }
    }
}
