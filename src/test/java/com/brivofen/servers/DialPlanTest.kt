/*
 * Checks how the connectionCandidatePlanner orders candidates using two stores it reads, both
 * keyed by "nl": the last good connection and the failure cooldowns. A node-state reset then has
 * to clear the cooldowns that the plan depended on.
 */
package com.brivofen.servers

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.stubs.backend.StubBackend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The dial plan leads with the last good server and keeps a cooled one from leading. */
class DialPlanTest {
    @Test
    fun `last good leads, a cooled server is pushed back, locked servers are left out`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            signedInGraph(backend).use { graph ->
                val servers = graph.serverRepository.serversForPlanning()
                // Pins fi-hel-1 over xray as the last good connection, which the plan must put
                // first.
                graph.lastGoodConnectionStore.put("nl", "fi-hel-1", ConcreteProtocol.XRAY.toPinValue())
                // One timeout puts nl-ams-1 into cooldown under the same key.
                graph.failureCooldownStore.recordFailure("nl", "nl-ams-1", "xray", ConnectOutcome.TIMEOUT)

                // With paidPoolsAllowed false, the locked us-nyc-1 must not appear anywhere in the
                // plan.
                val plan = graph.connectionCandidatePlanner.plan(
                    servers, null, ProtocolPreference.AUTO, "nl", paidPoolsAllowed = false,
                )
                assertEquals("fi-hel-1", plan.first().server.id)
                assertEquals(ConcreteProtocol.XRAY, plan.first().protocol)
                assertFalse(plan.any { it.server.id == "us-nyc-1" })
                // distinct() is needed because one server can appear once for each protocol.
                val ids = plan.map { it.server.id }.distinct()
                // The check also passes when the planner drops the cooled nl-ams-1 entirely. The
                // ids are printed if it fails.
                assertTrue(ids.indexOf("nl-rtm-1") < ids.indexOf("nl-ams-1") || "nl-ams-1" !in ids, ids.toString())

                // A node-state reset wipes the cooldowns the plan read.
                graph.nodeStateReset.reset("test")
                assertEquals(emptySet(), graph.failureCooldownStore.activeCooldownIds("nl"))
            }
        }
    }
}
