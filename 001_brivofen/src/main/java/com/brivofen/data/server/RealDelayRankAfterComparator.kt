/*
 * Breaks ties by the Int that realDelayRank gives each server, lower first; the function is only
 * called when previous returns zero.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class RealDelayRankAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val realDelayRank: (VpnServer) -> Int
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(realDelayRank(a), realDelayRank(b))
}
