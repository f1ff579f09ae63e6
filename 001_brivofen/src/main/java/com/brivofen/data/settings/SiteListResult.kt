/*
 * Outcomes of a site-list edit; Invalid carries the rejected entry, LimitExceeded the cap.
 */
package com.brivofen.data.settings

sealed interface SiteListResult {
    data object Applied : SiteListResult
    data object Duplicate : SiteListResult
    data object NotFound : SiteListResult
    data class Invalid(val entry: String) : SiteListResult
    data class LimitExceeded(val limit: Int) : SiteListResult
}
