/*
 * Breaks ties left by the previous comparator by putting servers whose id is in the cooled set
 * after those not in it.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class CooledAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val cooled: Set<String>
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(if (a.id in cooled) 1 else 0, if (b.id in cooled) 1 else 0)
}
