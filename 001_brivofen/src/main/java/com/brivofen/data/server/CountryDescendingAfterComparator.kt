/*
 * Compares by planner.isIn for the device country only when the previous comparator returns zero,
 * so every earlier comparator in the chain decides first.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class CountryDescendingAfterComparator(
    private val previous: Comparator<VpnServer>,
    private val planner: ConnectionCandidatePlanner,
    private val deviceCountry: String
) : Comparator<VpnServer> {
    // Arguments swapped: servers in the device's country come first
    override fun compare(a: VpnServer, b: VpnServer): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(planner.isIn(b, deviceCountry), planner.isIn(a, deviceCountry))
}
