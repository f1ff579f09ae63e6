/*
 * Breaks ties by a Long key per server id, ascending; an id missing from tieKeys counts as 0L and
 * ties with an explicit zero.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class TieKeyAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val tieKeys: Map<String, Long>
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(tieKeys[a.id] ?: 0L, tieKeys[b.id] ?: 0L)
}
