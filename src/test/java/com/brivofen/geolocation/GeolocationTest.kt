package com.brivofen.geolocation

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.geolocation.GeolocationInfo
import com.brivofen.data.geolocation.GeolocationState
import com.brivofen.stubs.backend.IpLookupRoutes
import com.brivofen.stubs.backend.StubBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GeolocationTest {
    private val backend = StubBackend(tlsPort = null)
    private val countries = backend.area<IpLookupRoutes>().countries.apply { put("127.0.0.1", "nl") }
    private val graph = AppGraph(
        StartSettings(
            dataHome = Files.createTempDirectory("geolocation").toString(),
            apiBaseUrl = backend.baseUrl, webBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = "",
        ),
    ).start()
    private val geolocation = graph.geolocationRepository

    @AfterAll
    fun stop() {
        graph.close()
        backend.close()
    }

    @Test
    @Order(1)
    fun `the start reads this machine's address and country from the IP lookup`() = runBlocking {
        val state = withTimeout(15_000) { geolocation.current.first { it is GeolocationState.Loaded || it is GeolocationState.Failed } }
        // The country code comes back upper-cased.
        assertEquals(GeolocationState.Loaded(GeolocationInfo("127.0.0.1", "NL")), state)

        // A refresh soon after another is dropped; a forced one asks again.
        countries["127.0.0.1"] = "de"
        geolocation.refresh(force = true)
        countries["127.0.0.1"] = "se"
        geolocation.refresh()
        assertEquals("DE", (geolocation.current.value as GeolocationState.Loaded).info.countryCode)
    }

    @Test
    @Order(2)
    fun `an unreachable lookup ends in Failed, not in a stale location`() = runBlocking {
        assertIs<GeolocationState.Loaded>(geolocation.current.value)
        backend.close()
        geolocation.refresh(force = true)
        assertEquals(GeolocationState.Failed, geolocation.current.value)
        assertFalse(geolocation.isRefreshing.value)
    }
}
