/*
 * Serializable route mode read by SiteBypassSettings; ONLY_LISTED marks the whitelist case.
 */
package com.brivofen.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class SiteRouteMode {
    BYPASS_LISTED,
    ONLY_LISTED
}
