/*
 * Sends one finished walk through the path reporter and inspects the JSON the backend received. It
 * checks the episode id, the exec_rank taken from the connected node and the leg outcomes with
 * their elapsed time. The backend's limit is one report per minute, so the second report gets a
 * 429. A third report sent after that must never arrive. The test clock is a local variable the
 * walk reads through a lambda, which lets the test set each leg's elapsed time exactly.
 */
package com.brivofen.network

import com.brivofen.StartSettings
import com.brivofen.data.auth.AuthResponse
import com.brivofen.data.paths.WalkEpisode
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ConnectProof
import com.brivofen.data.server.OfflineNode
import com.brivofen.data.server.SkipReason
import com.brivofen.data.workingset.DocumentOrder
import com.brivofen.stubs.backend.PathReportRoutes
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.testGraph
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A finished walk is reported; a 429 makes the reporter shed reports. */
class PathReportTest {
    @Test
    fun `a finished walk is reported and a 429 backs the reporter off`() = runBlocking {
        Locale.setDefault(Locale.Builder().setRegion("NL").build())
        val backend = StubBackend(tlsPort = null)
        // With a limit of 1, any report after the first in the same minute is answered with 429.
        val intake = backend.area<PathReportRoutes>().apply { limitPerMinute = 1 }
        val settings = StartSettings(apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = "", pathReports = true)
        testGraph(settings).use { graph ->
            val account = backend.accounts.create()
            graph.tokenManager.saveAuthTokens(AuthResponse(backend.accounts.issueToken(account), account.id.toString()))
            var clock = 0L
            // Node a has rank 4; connecting through it is expected to produce exec_rank 4 in the
            // report.
            val nodes = mapOf("a" to OfflineNode(isCold = false, protocols = emptySet(), rank = 4))
            val walk = WalkEpisode("nl", DocumentOrder("snap", 7), nodes, { clock })
            // The skipped leg is recorded before any leg begins, so it comes first in the plan.
            walk.skipLeg("b", "xray", SkipReason.COOLED)
            walk.beginLeg()
            // The clock moves from 0 to 250 between beginLeg and completeLeg, so the connected leg
            // reports elapsed_ms 250.
            clock = 250
            walk.completeLeg("a", "xray", ConnectOutcome.CONNECTED, ConnectProof.BYTES)
            graph.pathReporter.report(walk.build(ConnectOutcome.CONNECTED, ConnectProof.BYTES))
            // report returns before sending, so the test polls every 20 ms, for up to 10 s, until
            // the intake holds a report.
            withTimeout(10_000) { while (intake.reports.isEmpty()) delay(20) }

            val sent = Json.parseToJsonElement(intake.reports.single()).jsonObject
            assertEquals(walk.episodeId, sent["episode_id"]!!.jsonPrimitive.content)
            assertEquals(4, sent["exec_rank"]!!.jsonPrimitive.int)
            val legs = sent["plan"]!!.jsonArray.map { it.jsonObject }
            // Legs keep the order they were recorded: the skip of b, then the connection through
            // a.
            assertEquals(listOf("skipped", "connected"), legs.map { it["outcome"]!!.jsonPrimitive.content })
            assertEquals(250, legs[1]["elapsed_ms"]!!.jsonPrimitive.int)

            // Over the limit: the intake answers 429, after which the reporter sends nothing.
            graph.pathReporter.report(walk.build(ConnectOutcome.CONNECTED))
            // The second report counts as received even though it is refused with 429.
            withTimeout(10_000) { while (intake.received.get() < 2) delay(20) }
            // The pause gives the reporter time to handle the 429 before the third report is
            // offered.
            delay(1_000)
            graph.pathReporter.report(walk.build(ConnectOutcome.CONNECTED))
            delay(500)
            // The count stays at 2, so the third report was never sent, and only the first report
            // was stored.
            assertEquals(2, intake.received.get())
            assertEquals(1, intake.reports.size)
        }
        backend.close()
    }
}
