package com.brivofen.data.server

import com.brivofen.data.subscription.Tier

/** Wipes the state derived from the server nodes, so it is built again from scratch. */
interface NodeStateReset {
    suspend fun reset(reason: String)
}

/** Whether the tier is paid, or null while the tier is not yet confirmed. */
internal fun confirmedPaid(tier: Tier, confirmed: Boolean): Boolean? =
    if (confirmed) tier == Tier.Premium else null

/** The reset reason for a settled tier edge. */
internal fun tierEdgeReason(paid: Boolean): String =
    if (paid) "tier became paid" else "tier became free"
