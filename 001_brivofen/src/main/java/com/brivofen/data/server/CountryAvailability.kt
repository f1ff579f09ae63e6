package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-country availability summary for the current caller.
 *
 * A country with `availableCount == 0 && lockedCount > 0` is locked
 * for the caller.
 */
@Serializable
data class CountryAvailability(
    @SerialName("country_code")    val countryCode:    String,
    @SerialName("available_count") val availableCount: Int = 0,
    @SerialName("locked_count")    val lockedCount:    Int = 0,
) {
    /**
     * A country with no servers at all counts as unlocked, and any available server outweighs
     * locked ones.
     */
    val isLockedForCaller: Boolean get() = availableCount == 0 && lockedCount > 0
}
