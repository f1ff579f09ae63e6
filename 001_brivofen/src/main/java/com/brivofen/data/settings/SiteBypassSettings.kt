/*
 * Serializable site-routing settings: domain and IP target sets plus a route mode, from which
 * target presence and the empty-whitelist state are derived.
 */
package com.brivofen.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class SiteBypassSettings(
    val bypassRussianServices: Boolean = true,
    val customDomains: Set<String> = emptySet(),
    val ipTargets: Set<String> = emptySet(),
    val routeMode: SiteRouteMode = SiteRouteMode.BYPASS_LISTED
) {
    val hasTargets: Boolean
        get() = customDomains.isNotEmpty() || ipTargets.isNotEmpty()

    /**
     * True only for ONLY_LISTED with both target sets empty.
     */
    val isEmptyWhitelist: Boolean
        get() = routeMode == SiteRouteMode.ONLY_LISTED && !hasTargets
}
