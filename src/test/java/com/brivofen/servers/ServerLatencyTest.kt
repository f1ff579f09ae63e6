/*
 * Checks serverLatencyTracker against two loopback ports: one held open by a listening socket and
 * one released so nothing listens there. A forced refresh measures both. The test polls until both
 * results exist, then expects a latency only for the open port and a warm latency for it.
 */
package com.brivofen.servers

import com.brivofen.data.VpnServer
import com.brivofen.testGraph
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** TCP connect latency to a port this machine listens on; a closed port is unreachable. */
class ServerLatencyTest {
    @Test
    fun `a listening port is measured and a closed one is unreachable`() = runBlocking<Unit> {
        val loopback = InetAddress.getLoopbackAddress()
        // Binds a free port, reads its number and closes the socket, so a connect to that port
        // should be refused.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        // The listening socket stays open for the whole test, and connects complete through its
        // backlog of 50 without any accept call.
        ServerSocket(0, 50, loopback).use { open ->
            testGraph().use { graph ->
                val servers = listOf(
                    VpnServer("open", "Netherlands", "Amsterdam", "", ipAddress = "127.0.0.1", port = open.localPort),
                    VpnServer("closed", "Netherlands", "Rotterdam", "", ipAddress = "127.0.0.1", port = closedPort),
                )
                // force = true makes the tracker measure even if recent results exist.
                graph.serverLatencyTracker.refresh(servers, force = true)
                val results = withTimeout(10_000) {
                    // Waits until both servers have a result, because a refused connect is
                    // recorded too.
                    while (graph.serverLatencyTracker.results.value.size < 2) delay(20)
                    graph.serverLatencyTracker.results.value
                }
                assertNotNull(results.getValue("open").latencyMs)
                assertNull(results.getValue("closed").latencyMs)
                assertNotNull(graph.serverLatencyTracker.warmEffectiveLatency(servers)["open"])
            }
        }
    }
}
