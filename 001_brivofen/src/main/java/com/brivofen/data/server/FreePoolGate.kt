package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier

/**
 * Free-tier pre-connect gate.
 *
 * Refuses a Free connect up front when there is no unlocked server, or when
 * every active unlocked server reports a load above [FREE_POOL_CEILING_PERCENT]
 * and the catalogue is recent enough to trust. Wherever load is unknown the
 * gate lets the connect through.
 */
object FreePoolGate {

    /** Highest load percent a Free caller may still connect to. */
    const val FREE_POOL_CEILING_PERCENT = 85

    /** Oldest catalogue (30 minutes) whose load figures may justify a busy refusal. */
    const val REFUSAL_MAX_CATALOGUE_AGE_MS = 30 * 60 * 1000L

    /**
     * The error to raise instead of connecting, or `null` to let the connect through.
     * Only Free callers are gated; with an unconfirmed tier and no locked server
     * in the list the gate stays open.
     */
    fun refusal(
        servers: List<VpnServer>,
        tier: Tier,
        tierConfirmed: Boolean,
        catalogueAgeMillis: Long?
    ): AppError.Vpn? {
        if (tier != Tier.Free) return null
        if (servers.isEmpty()) return null
        // With the tier unconfirmed, the gate applies only when the list shows locked servers.
        if (!tierConfirmed && servers.none { it.locked }) return null

        val free = servers.filterNot { it.locked }
        // Every server is locked, so a Free caller has nothing usable.
        if (free.isEmpty()) return AppError.Vpn.PremiumRequired()
        val pool = free.filter { it.isActive }
        // No active unlocked server gives no load to judge, so the connect goes through.
        if (pool.isEmpty()) return null
        val reported = pool.mapNotNull { it.getLoadPercent() }
        if (reported.size != pool.size) return null // some load unreported: fail open
        // Refuse only if even the least-loaded server is over the ceiling: loads 90 and 87 give
        // 87, above 85.
        val quietest = reported.min()
        if (quietest <= FREE_POOL_CEILING_PERCENT) return null
        // An unknown catalogue age, or one over 30 minutes, lets the connect through.
        return if (catalogueAgeMillis != null && catalogueAgeMillis <= REFUSAL_MAX_CATALOGUE_AGE_MS) {
            AppError.Vpn.FreeServersBusy(quietest, FREE_POOL_CEILING_PERCENT)
        } else null
    }
}
