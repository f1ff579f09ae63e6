package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * Loads 90 and 100 compare equal here, as do loads 0 and 89.
 */
class HighLoadAfterComparator(
    private val previous: Comparator<VpnServer>
) : Comparator<VpnServer> {
    // Servers at 90% load or more sort after the rest
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(if (a.load >= 90) 1 else 0, if (b.load >= 90) 1 else 0)
}
