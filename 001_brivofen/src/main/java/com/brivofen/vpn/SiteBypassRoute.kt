package com.brivofen.vpn

import com.brivofen.data.settings.SiteRouteMode

/**
 * Site-based bypass descriptor. Holds what the user wants tunneled independent
 * of which leaf protocol the connection runs over. [bypassRussianServices]
 * controls the Russian services rule-sets; [customDomains] and
 * [ipTargets] are the user-added lists. [routeMode]
 * decides whether the matched entries bypass the tunnel ([SiteRouteMode.BYPASS_LISTED],
 * default) or must ride it ([SiteRouteMode.ONLY_LISTED], a whitelist).
 */
data class SiteBypassRoute(
    val bypassRussianServices: Boolean = true,
    val customDomains: List<String> = emptyList(),
    val ipTargets: List<String> = emptyList(),
    val routeMode: SiteRouteMode = SiteRouteMode.BYPASS_LISTED
) {
    /**
     * copy() runs this check too, so switching an existing route to ONLY_LISTED while both lists
     * are empty throws IllegalArgumentException.
     */
    init {
        // An empty whitelist would route everything direct or, read the
        // other way, tunnel everything; caller must gate via
        // SiteBypassSettings.isEmptyWhitelist.
        require(
            routeMode != SiteRouteMode.ONLY_LISTED ||
                customDomains.isNotEmpty() ||
                ipTargets.isNotEmpty()
        ) {
            "SiteRouteMode.ONLY_LISTED with no targets would route everything " +
                "direct or, read the other way, tunnel everything — refuse the " +
                "connect instead (SiteBypassSettings.isEmptyWhitelist)"
        }
    }

    // The Russian rule-sets apply only in bypass mode.
    internal val usesRussianRuleSets: Boolean
        get() = bypassRussianServices && routeMode == SiteRouteMode.BYPASS_LISTED

    // Whitelist mode flips the leaf so listed targets go through the tunnel and everything else goes direct.
    internal val listedOutbound: String
        get() = if (routeMode == SiteRouteMode.ONLY_LISTED) "proxy" else "direct"
}
