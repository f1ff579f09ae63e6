/*
 * Breaks ties by the rank of the server's entry in offlineNodes, lower first; a server with no
 * entry counts as Int.MAX_VALUE, so rank 3 sorts before it.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class OfflineRankAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val offlineNodes: Map<String, OfflineNode>
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(
                offlineNodes[a.id]?.rank ?: Int.MAX_VALUE,
                offlineNodes[b.id]?.rank ?: Int.MAX_VALUE
            )
}
