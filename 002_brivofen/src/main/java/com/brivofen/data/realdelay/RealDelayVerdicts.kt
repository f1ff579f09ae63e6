package com.brivofen.data.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConcreteProtocol

/**
 * An immutable snapshot of which `(serverId, leg)` pairs are currently verified or
 * failed, with the server-level classification and the ranking function built on it.
 * [ranker] collapses to the all-0 function when empty, so the latency sort is left
 * unchanged.
 */
class RealDelayVerdicts internal constructor(
    private val byKey: Map<RealDelayKey, RealVerdict>,
    /** Legs whose protocol may not be probed give no verdict. */
    private val probeProtocolAllowed: (ConcreteProtocol) -> Boolean = { true },
) {
    /** True when no real-delay signal has been recorded yet. */
    val isEmpty: Boolean get() = byKey.isEmpty()

    /**
     * The server's aggregate [RealVerdict] over its [legs]:
     *  - if ANY probed leg is [RealVerdict.VERIFIED], the server is [RealVerdict.VERIFIED];
     *  - otherwise [RealVerdict.FAILED] iff the first probed leg is [RealVerdict.FAILED],
     *    else [RealVerdict.UNKNOWN] (also when there is no probed leg).
     */
    fun classOf(serverId: String, legs: List<ConcreteProtocol>): RealVerdict {
        val probed = legs.toRealDelayLegs().filter(probeProtocolAllowed)
        // One verified leg is enough, so a verified later leg outweighs a failed first leg.
        if (probed.any { byKey[RealDelayKey(serverId, it)] == RealVerdict.VERIFIED }) {
            return RealVerdict.VERIFIED
        }
        // Only the first probed leg decides FAILED; a failure on a later leg alone leaves the
        // server UNKNOWN.
        return when (probed.firstOrNull()?.let { byKey[RealDelayKey(serverId, it)] }) {
            RealVerdict.FAILED -> RealVerdict.FAILED
            else -> RealVerdict.UNKNOWN
        }
    }

    /** True when the server's [classOf] is [RealVerdict.FAILED]. */
    fun isUnavailable(serverId: String, legs: List<ConcreteProtocol>): Boolean =
        classOf(serverId, legs) == RealVerdict.FAILED

    /**
     * The ranking function over the whole list — `server → group`, LOWER sorts first.
     * It classifies via the same [classOf] used elsewhere.
     *
     * VERIFIED servers rank [RANK_VERIFIED] and FAILED servers rank [RANK_FAILED].
     * UNKNOWN servers rank [RANK_UNVERIFIED] only once at least half of the servers not
     * [excludedFromCoverage] are verified; below that coverage they tie with the verified.
     *
     * When nothing has been classified yet it returns the all-0 function.
     */
    fun ranker(
        dialable: List<VpnServer>,
        legsById: Map<String, List<ConcreteProtocol>>,
        excludedFromCoverage: (VpnServer) -> Boolean,
    ): (VpnServer) -> Int {
        // Nothing classified yet: a clean no-op that keeps the latency sort as is.
        if (isEmpty) return { 0 }
        // Classes are computed once per ranker call, so each ranking of a dialable server is just
        // a map lookup.
        val classes = dialable.associate { it.id to classOf(it.id, legsById[it.id].orEmpty()) }
        // Excluded servers are still ranked; they only drop out of the coverage count.
        val companies = dialable.filterNot(excludedFromCoverage)
        // Example: with 4 eligible and 2 verified, 2*2 = 4 >= 4, so unknowns rank 1. With 1
        // verified, 2 < 4, so they rank 0.
        val verifiedCompanies = companies.count { classes[it.id] == RealVerdict.VERIFIED }
        // Unknown servers drop behind the verified ones only once at least half of the
        // eligible servers are verified.
        val pendingPromotable = companies.isNotEmpty() &&
            verifiedCompanies * COVERAGE_DEN >= companies.size
        // Servers outside [dialable] are classified on demand through classOf.
        return { server ->
            when (classes[server.id] ?: classOf(server.id, legsById[server.id].orEmpty())) {
                RealVerdict.VERIFIED -> RANK_VERIFIED
                RealVerdict.FAILED -> RANK_FAILED
                RealVerdict.UNKNOWN -> if (pendingPromotable) RANK_UNVERIFIED else RANK_VERIFIED
            }
        }
    }

    companion object {
        /** No real-delay signal. */
        val EMPTY = RealDelayVerdicts(emptyMap())

        /** Rank groups; lower sorts first. */
        const val RANK_VERIFIED = 0
        const val RANK_UNVERIFIED = 1
        const val RANK_FAILED = 2

        /** Coverage threshold denominator: unknown servers are ranked after the verified
         *  ones while `verified * COVERAGE_DEN >= companies`. */
        const val COVERAGE_DEN = 2
    }
}
