package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Pushes servers ≥90% load to the bottom of the list. */
class ThenByHighLoadComparator(private val previous: Comparator<VpnServer>) : Comparator<VpnServer> {
    /**
     * Exactly 90 counts as high; 10 and 80 tie, while 89 sorts before 95.
     */
    override fun compare(a: VpnServer, b: VpnServer): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        if (a.load >= 90) 1 else 0,
        if (b.load >= 90) 1 else 0,
    )
}
