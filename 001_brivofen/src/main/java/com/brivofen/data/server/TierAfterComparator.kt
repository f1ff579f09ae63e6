/*
 * Breaks ties by the tier of each server's TailRank, ascending; tailRank is only called when
 * previous returns zero.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

internal class TierAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val tailRank: (VpnServer) -> TailRank
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(tailRank(a).tier, tailRank(b).tier)
}
