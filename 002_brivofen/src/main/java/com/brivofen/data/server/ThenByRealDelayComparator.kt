package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** When the previous comparator ties, orders servers by the rank [realDelayRank] gives them, lower first. */
class ThenByRealDelayComparator(
    private val previous: Comparator<VpnServer>,
    private val realDelayRank: (VpnServer) -> Comparable<*>,
) : Comparator<VpnServer> {
    /**
     * Both ranks must be mutually comparable types, otherwise compareTo fails at runtime.
     */
    override fun compare(a: VpnServer, b: VpnServer): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(realDelayRank(a), realDelayRank(b))
}
