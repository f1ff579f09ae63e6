/*
 * Breaks ties by the pin of the TailRank computed for each server, ascending; tailRank is only
 * called when previous returns zero.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

internal class PinAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val tailRank: (VpnServer) -> TailRank
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(tailRank(a).pin, tailRank(b).pin)
}
