package com.brivofen.realdelay

import com.brivofen.StartSettings
import com.brivofen.data.realdelay.RealDelayCell
import com.brivofen.data.realdelay.RealDelayDemand
import com.brivofen.data.realdelay.RealDelayOutcome
import com.brivofen.data.realdelay.RealVerdict
import com.brivofen.stubs.backend.ServerRoutes
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.testGraph
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A sweep runs the proxy core over the stand-in's servers and fills the cells. */
class RealDelaySweepTest {
    @Test
    fun `a sweep measures the servers through the core, feeds the verdicts and shows a refused key unavailable`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            val settings = StartSettings(
                apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = "",
                coreProgram = coreStandInLauncher(), probeUrls = backend.baseUrl + "generate_204",
            )
            testGraph(settings).use { graph ->
                graph.start()
                graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
                val account = graph.authRepository.ownerUserId.value!!
                // Signed in on a free plan: the working set holds keys for the four free servers.
                withTimeout(30_000) { graph.workingSetRepository.state.first { it.document != null } }
                withTimeout(30_000) { graph.serverRepository.observeServers().first { it.size == 5 } }
                // A paid plan, seen by the profile and the catalogue, makes the paid server admissible to the sweep...
                val serverRoutes = backend.area<ServerRoutes>()
                serverRoutes.premiumAccounts += account
                graph.authRepository.getUserProfile().getOrThrow()
                graph.serverRepository.syncServers().getOrThrow()
                // ...but the backend refuses its key from here on.
                serverRoutes.premiumAccounts -= account

                graph.realDelaySweeper.acquire(RealDelayDemand.ACTIVE).use {
                    val cells = withTimeout(120_000) {
                        graph.realDelaySweeper.cells.first { c ->
                            c["us-nyc-1"] == RealDelayCell.Unavailable && c.values.count { it is RealDelayCell.Value } == 4
                        }
                    }
                    assertEquals(setOf("nl-ams-1", "nl-rtm-1", "de-fra-1", "fi-hel-1"), cells.filterValues { it is RealDelayCell.Value }.keys)
                }
                val measured = graph.realDelayTracker.results.value.filterValues { it.outcome is RealDelayOutcome.Measured }.keys
                val verdicts = graph.realDelayTracker.snapshot()
                assertTrue(measured.isNotEmpty())
                measured.forEach { assertEquals(RealVerdict.VERIFIED, verdicts.classOf(it.serverId, listOf(it.protocol))) }
            }
        }
    }
}
