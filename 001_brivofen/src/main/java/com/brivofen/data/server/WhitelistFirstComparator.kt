/*
 * Heads a comparator chain with no previous stage, mapping isWhitelisted to 1 for true and 0 for
 * false and comparing ascending.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

class WhitelistFirstComparator(
    private val isWhitelisted: (VpnServer) -> Boolean
) : Comparator<VpnServer> {
    override fun compare(a: VpnServer, b: VpnServer): Int =
        compareValues(if (isWhitelisted(a)) 1 else 0, if (isWhitelisted(b)) 1 else 0)
}
