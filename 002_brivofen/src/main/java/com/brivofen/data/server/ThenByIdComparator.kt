package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Falls back to comparing server ids when the previous comparator ties. */
class ThenByIdComparator(private val previous: Comparator<VpnServer>) : Comparator<VpnServer> {
    /**
     * Ties left by previous end here, so distinct ids get a fixed order.
     */
    override fun compare(a: VpnServer, b: VpnServer): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
