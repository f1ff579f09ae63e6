package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Sorts by offline-node rank; nodes without a rank sink to the bottom. */
class ThenByOfflineRankComparator(
    private val previous: Comparator<VpnServer>,
    private val offlineNodes: Map<String, OfflineNode>,
) : Comparator<VpnServer> {
    /**
     * An id absent from offlineNodes ranks as Int.MAX_VALUE, after any real rank; such ids tie.
     */
    override fun compare(a: VpnServer, b: VpnServer): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        offlineNodes[a.id]?.rank ?: Int.MAX_VALUE,
        offlineNodes[b.id]?.rank ?: Int.MAX_VALUE,
        )
}
