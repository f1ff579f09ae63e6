/*
 * Breaks remaining ties by server id in natural string order, so "a10" sorts before "a9".
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class IdAfterComparator(
    private val previous: Comparator<VpnServer>
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.id, b.id)
}
