package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier

/**
 * Paid pools are allowed unless the device's tier is confirmed to be Free.
 */
fun paidPoolsAllowed(
    tier: Tier,
    tierConfirmed: Boolean,
): Boolean = tier != Tier.Free || !tierConfirmed

/**
 * A locked server is always inadmissible. Without paid-pool access, a server
 * outside the FREE tier, or one whose offline node is on the whitelist, is
 * inadmissible as well.
 */
fun isInadmissible(
    server: VpnServer,
    paidPoolsAllowed: Boolean,
    offlineNodes: Map<String, OfflineNode>,
): Boolean =
    when {
        server.locked -> true
        !paidPoolsAllowed && server.tier != ServerTier.FREE -> true
        !paidPoolsAllowed && offlineNodes[server.id]?.whitelist == true -> true
        else -> false
    }
