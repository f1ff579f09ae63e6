/*
 * Checks how the endpoint resolver chooses where requests go. It goes Direct when the origin's
 * health check answers. It uses a Proxy from the directory when the origin is dead, and after that
 * requests addressed to the origin reach the forwarder. It goes Direct with a BLIND decision when
 * neither the origin nor a forwarder answers. The last test covers DesktopCountryProvider's
 * fallback from the locale region to the user.country property to an empty string.
 */
package com.brivofen.network

import com.brivofen.StartSettings
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.network.proxy.EndpointTarget
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.testGraph
import io.ktor.client.request.get
import java.net.ServerSocket
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The endpoint resolver picks the origin or a forwarder from the directory. */
class EndpointRoutingTest {
    /**
     * trustInThisProcess is called before any graph is built, so every client made in these tests
     * sees it.
     */
    private val backend = StubBackend().also { it.trustInThisProcess() }

    init {
        // A region where the origin is presumed reachable, so the resolver probes it first.
        Locale.setDefault(Locale.Builder().setRegion("NL").build())
    }

    @AfterTest
    fun stop() = backend.close()

    @Test
    fun `the origin is used when its health check answers`() = runBlocking {
        testGraph(StartSettings(apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = "")).use { graph ->
            assertEquals(EndpointTarget.Direct, graph.endpointResolver.resolve())
            assertTrue(graph.endpointResolver.lastDecision.startsWith("Direct (origin answered"))
        }
    }

    @Test
    fun `a forwarder from the directory is used when the origin does not answer`() = runBlocking {
        // A port is taken from the OS and its socket closed at once, leaving an address with no
        // listener.
        val deadOrigin = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        testGraph(StartSettings(apiBaseUrl = deadOrigin, directoryMirrors = backend.baseUrl, forwarders = "")).use { graph ->
            assertEquals(EndpointTarget.Proxy(backend.forwarderUrl!!), graph.endpointResolver.resolve())
            // Requests addressed to the origin now reach the forwarder.
            assertEquals(200, graph.publicClient.get(deadOrigin + "api/health").status.value)
        }
    }

    @Test
    fun `with neither the origin nor a forwarder answering the resolver goes direct blind`() = runBlocking {
        val deadOrigin = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // This second backend serves the directory but is built without a TLS port; the test
        // expects it to offer no forwarder.
        StubBackend(tlsPort = null).use { noForwarder ->
            testGraph(StartSettings(apiBaseUrl = deadOrigin, directoryMirrors = noForwarder.baseUrl, forwarders = "")).use { graph ->
                assertEquals(EndpointTarget.Direct, graph.endpointResolver.resolve())
                // The decision text marks this Direct as a fallback with nothing confirmed, unlike
                // the "origin answered" case.
                assertTrue(graph.endpointResolver.lastDecision.startsWith("Direct (BLIND"))
            }
        }
    }

    @Test
    fun `the region is the locale's, else user country, else blank`() {
        val provider = DesktopCountryProvider()
        // The region comes from the locale set in init and is returned in lower case.
        assertEquals("nl", provider.isoCountry())
        // Locale.ROOT has no region, which forces the provider to fall back to system properties.
        Locale.setDefault(Locale.ROOT)
        // System.setProperty and clearProperty return the previous values, which the finally block
        // puts back.
        val country = System.setProperty("user.country", "DE")
        val region = System.clearProperty("user.region")
        try {
            assertEquals("de", provider.isoCountry())
            System.clearProperty("user.country")
            // With neither the locale nor user.country giving a country, the result is an empty
            // string rather than null.
            assertEquals("", provider.isoCountry())
        } finally {
            country?.let { System.setProperty("user.country", it) }
            region?.let { System.setProperty("user.region", it) }
        }
    }
}
