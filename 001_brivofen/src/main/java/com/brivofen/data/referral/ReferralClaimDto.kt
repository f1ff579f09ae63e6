/*
 * Claim response shape. The defaults let a body that lacks either key decode as not attributed,
 * with no bonuses.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralClaimDto(
    @SerialName("attributed") val attributed: Boolean = false,
    @SerialName("bonus_by_plan") val bonusByPlan: List<ReferralPlanBonusDto> = emptyList(),
)
