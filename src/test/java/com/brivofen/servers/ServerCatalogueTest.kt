/*
 * Checks the server catalogue that serverRepository syncs from the backend into the local cache.
 * It compares the cached row count, the grouping by country and the lock and xdrive flags against
 * the backend's server list. A second test shows a premium config refused after the plan lapses,
 * and the cached row then turning locked.
 */
package com.brivofen.servers

import com.brivofen.core.error.AppError
import com.brivofen.data.server.toCountryGroups
import com.brivofen.stubs.backend.ServerRoutes
import com.brivofen.stubs.backend.StubBackend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The start syncs the catalogue into the database; a premium refusal locks the row. */
class ServerCatalogueTest {
    @Test
    fun `the catalogue syncs on sign-in and groups by country`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            signedInGraph(backend).use { graph ->
                graph.start()
                val servers = withTimeout(10_000) {
                    var rows = graph.serverRepository.cachedServers()
                    // Polls the cache every 20 ms for up to 10 s until rows appear.
                    while (rows.isEmpty()) { delay(20); rows = graph.serverRepository.cachedServers() }
                    rows
                }
                assertEquals(backend.area<ServerRoutes>().servers.size, servers.size)
                val groups = servers.toCountryGroups().associateBy { it.country }
                // The Netherlands groups into two cities.
                assertEquals(2, groups.getValue("Netherlands").cityCount)
                // A free account sees us-nyc-1 as locked and de-fra-1 as serving xdrive.
                assertTrue(servers.single { it.id == "us-nyc-1" }.locked)
                assertTrue(servers.single { it.id == "de-fra-1" }.servesXdrive)
                // The age is non-null once a sync has been stored.
                assertTrue(graph.serverRepository.catalogueAgeMillis()!! >= 0)
            }
        }
    }

    @Test
    fun `a free account asking a premium config is refused and the row locks`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            val routes = backend.area<ServerRoutes>()
            val account = backend.accounts.create()
            // The account is premium before the first sync, so us-nyc-1 starts unlocked.
            routes.premiumAccounts += account.id
            signedInGraph(backend, account).use { graph ->
                assertTrue(graph.serverRepository.syncServers().isSuccess)
                assertFalse(graph.serverRepository.cachedServers().single { it.id == "us-nyc-1" }.locked)
                // The plan lapses: the next config fetch is refused.
                routes.premiumAccounts -= account.id
                val result = graph.serverRepository.getServerConfig("us-nyc-1", "xray")
                // The refusal surfaces as PremiumRequired.
                assertIs<AppError.Vpn.PremiumRequired>(result.exceptionOrNull())
                withTimeout(5_000) {
                    // The lock is written back to the cache after the refusal, so this polls for
                    // up to 5 s until the row shows it.
                    while (!graph.serverRepository.cachedServers().single { it.id == "us-nyc-1" }.locked) delay(20)
                }
            }
        }
    }
}
