/*
 * Checks the path from a fetched server config to a core config for a graph signed in by
 * signedInGraph. The serverRepository fetches each protocol's config from the backend. The
 * buildTunnelConfig and buildMasqueTunnelConfig functions turn that config into JSON, which the
 * tests check by parsing it or by matching text in it. Other tests cover releasing the fetched
 * session, which nodes serve the xdrive leg, and the error for a node the backend does not know.
 */
package com.brivofen.servers

import com.brivofen.core.error.AppError
import com.brivofen.data.server.fetchMasqueConfig
import com.brivofen.stubs.backend.ServerRoutes
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.vpn.MasqueParams
import com.brivofen.vpn.SiteBypassRoute
import com.brivofen.vpn.XrayGeoAssets
import com.brivofen.vpn.buildMasqueTunnelConfig
import com.brivofen.vpn.buildTunnelConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A server's config is fetched, validated and built into a core config; then released. */
class ConnectConfigTest {
    @Test
    fun `a fetched xray config becomes a core config whose proxy carries the server's keys`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            val routes = backend.area<ServerRoutes>()
            signedInGraph(backend).use { graph ->
                val data = graph.serverRepository.getServerConfig("nl-ams-1", "xray").getOrThrow()
                val connection = data.connection!!
                // Geo assets are marked unavailable with an empty path, the bypass route is the
                // default, and warnings are dropped.
                val json = buildTunnelConfig(data, connection, null, XrayGeoAssets("", available = false), SiteBypassRoute(), warn = {})

                // single() fails unless exactly one outbound is tagged proxy. The check then works
                // on that outbound's JSON text.
                val proxy = Json.parseToJsonElement(json).jsonObject["outbounds"]!!.jsonArray
                    .map { it.jsonObject }.single { it["tag"]?.jsonPrimitive?.content == "proxy" }.toString()
                // The node address the backend serves must appear as a quoted JSON string in the
                // proxy outbound.
                assertTrue("\"127.0.0.1\"" in proxy, proxy)
                assertTrue(connection.uuid!! in proxy)
                assertTrue("nlAms1RealityPublicKey" in proxy)

                // Release sends the fetched session back once; a second call sends nothing.
                assertEquals(setOf(data.sessionId), routes.sessions.keys)
                graph.serverRepository.releaseServerConfig()
                graph.serverRepository.releaseServerConfig()
                // The release may reach the backend after the call returns, so this polls every 20
                // ms for up to 5 s until no session is left.
                withTimeout(5_000) { while (routes.sessions.isNotEmpty()) delay(20) }
            }
        }
    }

    @Test
    fun `the xdrive leg is refused on a node without it and served on one with it, an unknown node is unavailable`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            signedInGraph(backend).use { graph ->
                assertIs<AppError.Network.ProtocolUnavailable>(graph.serverRepository.getXdriveConfig("nl-ams-1").exceptionOrNull())
                val xdrive = graph.serverRepository.getXdriveConfig("de-fra-1").getOrThrow()
                // The served bucket name is built from the node id.
                assertEquals("xdrive-de-fra-1", xdrive.connection!!.s3.bucket)
                // A node the backend does not know is unavailable.
                assertSame(AppError.Vpn.ServerUnavailable, graph.serverRepository.getServerConfig("xx-none-1", "xray").exceptionOrNull())
            }
        }
    }

    @Test
    fun `a fetched masque config passes the program's checks and becomes a core config`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            signedInGraph(backend).use { graph ->
                val masque = fetchMasqueConfig(graph.serverRepository, "nl-ams-1").getOrThrow().connection!!
                // The connection fields are passed to MasqueParams in the order its constructor
                // takes them.
                val params = MasqueParams(masque.server, masque.port, masque.sni, masque.path, masque.user, masque.pass, masque.alpn)
                // The builder returns a nullable string, and the !! on the next line asserts that
                // it built a config.
                val json = buildMasqueTunnelConfig(params, null, XrayGeoAssets("", available = false), SiteBypassRoute())
                assertTrue(masque.pass in json!!)
                // The core picks the transport from streamSettings.network.
                assertTrue(Regex(""""network"\s*:\s*"masque"""").containsMatchIn(json))
            }
        }
    }
}
