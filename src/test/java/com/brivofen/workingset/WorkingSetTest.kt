/*
 * Follows one data directory through two AppGraph runs. With the stub backend up, sign-in fetches
 * a working set of four hot servers with a token and a non-premium ticket, and a non-forced
 * refresh then skips. After the backend closes, a second run serves those servers offline through
 * workingSetConnectSource, resolving an xray leg and a hysteria2 leg from the stored document.
 * Logging out then clears the document from the published state and from storage.
 */
package com.brivofen.workingset

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.workingset.OfflineConnection
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.stubs.backend.StubBackend
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The working set after sign-in, across a restart with no backend, and after sign-out. */
class WorkingSetTest {
    @Test
    fun `the working set is fetched after sign-in, kept across a restart and cleared on sign-out`() = runBlocking {
        val dataHome = Files.createTempDirectory("workingset").toString()
        val backend = StubBackend(tlsPort = null)
        workingSetGraph(backend, dataHome).use { graph ->
            graph.start().signIn()
            val state = graph.awaitWorkingSet()
            // The stub's hot servers, in their listed order.
            assertEquals(listOf("nl-ams-1", "nl-rtm-1", "de-fra-1", "fi-hel-1"), state.document!!.hot.map { it.serverId })
            assertTrue(state.hasToken)
            assertFalse(graph.workingSetRepository.ticket.value!!.isPremium)
            // A fresh copy with a week-long ticket is not fetched again.
            assertEquals(WorkingSetRefresh.Skipped, graph.workingSetRepository.refresh(force = false, afterInFlight = true))
        }
        // Closed before the second run, so everything that run reads comes from storage.
        backend.close()

        workingSetGraph(backend, dataHome).use { graph ->
            graph.start()
            graph.awaitWorkingSet()
            val source = graph.workingSetConnectSource
            // All four stored hot servers are offered.
            assertEquals(4, source.servers().size)
            val xray = assertIs<OfflineConnection.XrayConnection>(source.resolve("nl-ams-1", ConcreteProtocol.XRAY))
            // The xray leg dials the stub's loopback address on port 443, using the node's reality
            // public key.
            assertEquals("127.0.0.1" to 443, xray.host to xray.port)
            assertEquals("nlAms1RealityPublicKeyAAAAAAAAAAAAAAAAAAAAAA", xray.params.publicKey)
            val hysteria = assertIs<OfflineConnection.Hysteria2Connection>(source.resolve("de-fra-1", ConcreteProtocol.HYSTERIA2))
            // The hysteria2 leg uses its own port, 8443, not 443.
            assertEquals(8443, hysteria.port)
            // A server that is not in the document resolves to null.
            assertNull(source.resolve("us-nyc-1", ConcreteProtocol.XRAY))

            graph.authRepository.logout()
            // Logout empties the published document and also removes the persisted copy.
            graph.awaitWorkingSet { it.document == null }
            assertFalse(graph.workingSetRepository.hasPersistedDocument())
        }
    }
}
