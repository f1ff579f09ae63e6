package com.brivofen.servers

import com.brivofen.data.openflux.OpenFluxRotateRequest
import com.brivofen.stubs.backend.ServerRoutes
import com.brivofen.stubs.backend.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A channel is reconciled against the backend on each request and the last good one is cached. */
class OpenFluxRepositoryTest {
    @Test
    fun `a channel is obtained, follows a rotation, moves nodes and is served from the cache offline`() = runBlocking {
        val backend = StubBackend(tlsPort = null)
        signedInGraph(backend).use { graph ->
            val openFlux = graph.openFluxRepository
            openFlux.refreshNodes()
            assertEquals(backend.area<ServerRoutes>().servers.size, openFlux.nodes.value.size)

            assertEquals(1, openFlux.channelFor("nl-ams-1").getOrThrow().generation)
            graph.openFluxApi.rotate(OpenFluxRotateRequest("test"))
            assertEquals(2, openFlux.channelFor("nl-ams-1").getOrThrow().generation)
            // Another node: the held channel is released and the new one ensured.
            val fra = openFlux.channelFor("de-fra-1").getOrThrow()
            assertEquals("de-fra-1", backend.area<ServerRoutes>().channels.values.single()["server_id"]?.jsonPrimitive?.content)
            assertEquals("de-fra-1", openFlux.heldServerId())

            backend.close()
            assertEquals(fra, openFlux.channelFor("de-fra-1").getOrThrow())
            // The cache holds one channel, so another node has none offline.
            assertTrue(openFlux.channelFor("nl-ams-1").isFailure)
        }
    }
}
