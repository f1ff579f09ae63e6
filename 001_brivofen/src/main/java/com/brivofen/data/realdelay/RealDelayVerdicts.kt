package com.brivofen.data.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConcreteProtocol

/**
 * The decision the probe writes and the selector reads. Build it from a
 * probe, query it per candidate.
 */
class RealDelayVerdicts(private val byKey: Map<RealDelayKey, RealVerdict>) {

    fun isEmpty(): Boolean = byKey.isEmpty()

    /**
     * The class of one candidate: VERIFIED if ANY of its legs verified; else
     * FAILED if its first probed leg was measured and refuted; else UNKNOWN.
     */
    fun classOf(serverId: String, legs: List<ConcreteProtocol>): RealVerdict {
        val probed = legs.toRealDelayLegs()
        if (probed.any { byKey[RealDelayKey(serverId, it)] == RealVerdict.VERIFIED }) {
            return RealVerdict.VERIFIED
        }
        // Only the first probed leg can refute; a FAILED later leg behind an unmeasured first leg
        // still yields UNKNOWN. Empty legs also yield UNKNOWN.
        return if (probed.firstOrNull()?.let { byKey[RealDelayKey(serverId, it)] } ==
            RealVerdict.FAILED
        ) {
            RealVerdict.FAILED
        } else {
            RealVerdict.UNKNOWN
        }
    }

    /**
     * Build the sort-time ranker once; the classes of [dialable] are computed
     * up front. Servers for which [excludedFromCoverage] is true are left out
     * of the majority test. Smallest rank wins: 0 = verified, 1 = unverified,
     * 2 = failed; unknown servers rank as verified unless at least half of
     * the eligible servers verified.
     */
    fun ranker(
        dialable: List<VpnServer>,
        legsById: Map<String, List<ConcreteProtocol>>,
        excludedFromCoverage: (VpnServer) -> Boolean,
    ): (VpnServer) -> Int {
        // With no verdicts every server ranks 0, so the ranker never reorders candidates.
        if (isEmpty()) return { 0 }
        val classes = dialable.associate { it.id to classOf(it.id, legsById[it.id].orEmpty()) }
        val eligible = dialable.filterNot(excludedFromCoverage)
        val verified = eligible.count { classes[it.id] == RealVerdict.VERIFIED }
        // Example: 3 verified of 6 eligible gives 3 × 2 = 6 ≥ 6, so unknowns drop to rank 1; 2 of
        // 5 gives 4 < 5, so unknowns keep rank 0.
        val promote = eligible.isNotEmpty() &&
            verified * RealDelayVerdicts.COVERAGE_DEN >= eligible.size
        return { server ->
            when (classes[server.id] ?: classOf(server.id, legsById[server.id].orEmpty())) {
                RealVerdict.FAILED -> RealDelayVerdicts.RANK_FAILED
                RealVerdict.VERIFIED -> RealDelayVerdicts.RANK_VERIFIED
                RealVerdict.UNKNOWN ->
                    if (promote) RealDelayVerdicts.RANK_UNVERIFIED else RealDelayVerdicts.RANK_VERIFIED
            }
        }
    }

    companion object {
        /** Eligibility majority test: promote only when this many × verified ≥ eligible (half of the eligible). */
        const val COVERAGE_DEN = 2
        /** Ranker class ranks (smallest wins): verified first, then unprobed, then failed. */
        const val RANK_VERIFIED = 0
        const val RANK_UNVERIFIED = 1
        const val RANK_FAILED = 2
        /** The no-op verdict set: empty → the ranker is a constant. */
        val EMPTY = RealDelayVerdicts(emptyMap())
    }
}
