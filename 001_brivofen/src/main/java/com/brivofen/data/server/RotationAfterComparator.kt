/*
 * Breaks ties by the Int that rotation returns for each server id, ascending, so the caller's
 * mapping orders otherwise equal servers.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class RotationAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val rotation: (String) -> Int
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(rotation(a.id), rotation(b.id))
}
