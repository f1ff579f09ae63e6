/*
 * Breaks ties by latency looked up by server id, lower first; a server with no entry counts as
 * Int.MAX_VALUE and sorts late.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class LatencyAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val latency: Map<String, Int>
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(latency[a.id] ?: Int.MAX_VALUE, latency[b.id] ?: Int.MAX_VALUE)
}
