package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Sorts by known latency; servers without a value sink to the bottom. */
class ThenByLatencyComparator(
    private val previous: Comparator<VpnServer>,
    private val latency: Map<String, Int>,
) : Comparator<VpnServer> {
    /**
     * Ids missing from latency become Int.MAX_VALUE, so unmeasured servers tie with each other.
     */
    override fun compare(a: VpnServer, b: VpnServer): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(latency[a.id] ?: Int.MAX_VALUE, latency[b.id] ?: Int.MAX_VALUE)
}
