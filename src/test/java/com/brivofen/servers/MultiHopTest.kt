/*
 * Checks the multi-hop calls on serverRepository: the per-country summary for the caller,
 * connecting an entry country to an exit country, and building the returned route into a tunnel
 * config. It then disconnects and confirms the backend's route table is empty, and that a second
 * disconnect of the same route fails.
 */
package com.brivofen.servers

import com.brivofen.stubs.backend.ServerRoutes
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.vpn.SiteBypassRoute
import com.brivofen.vpn.XrayGeoAssets
import com.brivofen.vpn.buildMultiHopTunnelConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Multi-hop countries, connect (built into the exit config through the entry) and disconnect. */
class MultiHopTest {
    @Test
    fun `countries, connect and disconnect`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            val routes = backend.area<ServerRoutes>()
            signedInGraph(backend).use { graph ->
                val countries = graph.serverRepository.getMultiHopCountries().getOrThrow().associateBy { it.countryCode }
                // The caller sees two available NL servers, while the US is locked for this free
                // account.
                assertEquals(2, countries.getValue("NL").availableCount)
                assertTrue(countries.getValue("US").isLockedForCaller)

                // The entry is NL and the exit is DE, and de-fra-1 is the exit the backend picks.
                val route = graph.serverRepository.multiHopConnect("NL", "DE").getOrThrow()
                assertEquals("de-fra-1", route.exitServer.serverId)
                val tunnel = buildMultiHopTunnelConfig(route, XrayGeoAssets("", available = false), SiteBypassRoute())
                // The tunnel dials the entry host, and its config must contain the entry-hop
                // section.
                assertEquals("127.0.0.1", tunnel.entryHost)
                assertTrue("entry-hop" in tunnel.config)

                assertEquals("disconnected", graph.serverRepository.multiHopDisconnect(route.routeId).getOrThrow().status)
                // Disconnecting removes the route from the backend's table.
                assertTrue(routes.routes.isEmpty())
                // A route already gone is an error, not a second disconnect.
                assertTrue(graph.serverRepository.multiHopDisconnect(route.routeId).isFailure)
            }
        }
    }
}
