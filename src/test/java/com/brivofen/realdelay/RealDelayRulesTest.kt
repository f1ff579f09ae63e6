/*
 * Checks RealDelayTracker verdicts and the cells CellBook publishes. A failure gives no verdict
 * unless it is confirmed, and only the first leg's confirmed failure makes a server unavailable.
 * One measured leg verifies the whole server. A second test adopts four targets plus a cold id,
 * records a mix of outcomes and unavailable marks, and compares the published cells and the
 * coverage pair.
 */
package com.brivofen.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.CellBook
import com.brivofen.data.realdelay.FailureKind
import com.brivofen.data.realdelay.InconclusiveReason
import com.brivofen.data.realdelay.RealDelayCell
import com.brivofen.data.realdelay.RealDelayKey
import com.brivofen.data.realdelay.RealDelayOutcome
import com.brivofen.data.realdelay.RealVerdict
import com.brivofen.data.realdelay.SweepTarget
import com.brivofen.data.realdelay.TargetSet
import com.brivofen.data.server.ConcreteProtocol.HYSTERIA2
import com.brivofen.data.server.ConcreteProtocol.XRAY
import com.brivofen.testGraph
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The tracker's verdicts (what the planner reads) and the cells the sweeper shows. */
class RealDelayRulesTest {
    /**
     * One timeout failure reused for every failed leg.
     */
    private val failed = RealDelayOutcome.Failed(FailureKind.TIMEOUT)

    @Test
    fun `only a measured leg or a confirmed failure gives a verdict, and one verified leg verifies the server`() {
        testGraph().use { graph ->
            val tracker = graph.realDelayTracker
            val legs = listOf(XRAY, HYSTERIA2)
            // An unconfirmed failure does not change the verdict, which stays UNKNOWN.
            tracker.record(RealDelayKey("a", XRAY), failed)
            assertEquals(RealVerdict.UNKNOWN, tracker.snapshot().classOf("a", legs))
            tracker.record(RealDelayKey("a", XRAY), failed, confirmedFailure = true)
            assertTrue(tracker.snapshot().isUnavailable("a", legs))
            // A measurement on the second leg turns the server VERIFIED even though its first leg
            // failed.
            tracker.record(RealDelayKey("a", HYSTERIA2), RealDelayOutcome.Measured(80, 95, usedFallback = false))
            assertEquals(RealVerdict.VERIFIED, tracker.snapshot().classOf("a", legs))
            // Only the first leg can fail a server.
            tracker.record(RealDelayKey("b", HYSTERIA2), failed, confirmedFailure = true)
            // Server b's confirmed failure is on its second leg, so its verdict stays UNKNOWN.
            assertEquals(RealVerdict.UNKNOWN, tracker.snapshot().classOf("b", legs))
        }
    }

    @Test
    fun `cells show the freshest measured leg, failures, unavailable marks and excluded cold servers`() {
        testGraph().use { graph ->
            val tracker = graph.realDelayTracker
            val targets = listOf("a", "b", "c", "d").map { SweepTarget(VpnServer(it, "NL", "Amsterdam", "nl"), listOf(XRAY, HYSTERIA2)) }
            val book = CellBook(tracker)
            // cold is admissible and listed in coldIds but is not one of the targets; it is
            // expected to show as Excluded.
            book.adopt(TargetSet(targets, headIds = emptySet(), coldIds = setOf("cold"), admissibleIds = setOf("a", "b", "c", "d", "cold")))
            tracker.record(RealDelayKey("a", XRAY), failed)
            // Server a's first leg failed but its second leg measured, so its cell shows 140, the
            // first number of the measurement.
            tracker.record(RealDelayKey("a", HYSTERIA2), RealDelayOutcome.Measured(140, 180, usedFallback = false))
            // A 503 answer becomes a Failed cell, not a value.
            tracker.record(RealDelayKey("b", XRAY), RealDelayOutcome.NonSuccess(503))
            tracker.record(RealDelayKey("c", XRAY), RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_LOST))
            // c's only outcome is inconclusive, so the unavailable mark decides its cell.
            book.markUnavailable("c")
            // a is also marked unavailable, but its measured value still wins in the cell.
            book.markUnavailable("a")
            // publish copies the book's state into cells; the tracker records above are not
            // visible there before this call.
            book.publish()
            assertEquals(
                mapOf(
                    "a" to RealDelayCell.Value(140), "b" to RealDelayCell.Failed, "c" to RealDelayCell.Unavailable,
                    "d" to RealDelayCell.Pending, "cold" to RealDelayCell.Excluded,
                ),
                book.cells.value,
            )
            // Expected coverage is 1 to 4: a is the only one of the four adopted targets with a
            // Value cell.
            assertEquals(1 to 4, book.coverage())
        }
    }
}
