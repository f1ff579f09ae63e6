/*
 * Breaks ties by feeding each server's real-delay rank from the supplied function into
 * planner.realDelayDead and comparing the two results with compareValues, so their natural
 * ordering decides which server comes first.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class RealDelayDeadAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val planner: ConnectionCandidatePlanner,
    private val realDelayRank: (VpnServer) -> Int
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(
                planner.realDelayDead(realDelayRank(a)),
                planner.realDelayDead(realDelayRank(b))
            )
}
