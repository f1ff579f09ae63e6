/*
 * Carries referral claim, attribution and bonus-day values, decoded by kotlinx.serialization from
 * snake_case JSON keys.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON decodes to its default, false or 0.
 */
@Serializable
data class ReferralInvitedDto(
    @SerialName("can_claim") val canClaim: Boolean = false,
    @SerialName("attributed") val attributed: Boolean = false,
    @SerialName("bonus_available") val bonusAvailable: Boolean = false,
    @SerialName("bonus_granted_days") val bonusGrantedDays: Int = 0,
)
