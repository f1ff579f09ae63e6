package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Sorts by each server's tiebreak key (0 for ids without one). */
class ThenByTieKeyComparator(
    private val previous: Comparator<VpnServer>,
    private val tieKeys: Map<String, Long>,
) : Comparator<VpnServer> {
    /**
     * Absent ids use 0L, sorting before positive keys and after negative ones.
     */
    override fun compare(a: VpnServer, b: VpnServer): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        tieKeys[a.id] ?: 0L,
        tieKeys[b.id] ?: 0L,
        )
}
