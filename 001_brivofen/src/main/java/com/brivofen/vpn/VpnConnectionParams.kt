/*
 * Converts site-bypass settings into a route, or null for an empty whitelist.
 */
package com.brivofen.vpn

import com.brivofen.data.settings.SiteBypassSettings

/**
 * Sorting makes the lists independent of input order.
 */
private fun SiteBypassSettings.toRoute() = SiteBypassRoute(
    bypassRussianServices = bypassRussianServices,
    customDomains = customDomains.sorted(),
    ipTargets = ipTargets.sorted(),
    routeMode = routeMode,
)

fun SiteBypassSettings.toRouteOrNull(): SiteBypassRoute? =
    if (isEmptyWhitelist) null else toRoute()
