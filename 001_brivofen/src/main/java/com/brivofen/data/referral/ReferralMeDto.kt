/*
 * Models a referral payload decoded with kotlinx.serialization, mapping the snake_case JSON keys
 * can_invite and code_display to camelCase properties.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with flags false,
 * lists empty and the rest null.
 */
@Serializable
data class ReferralMeDto(
    val enabled: Boolean = false,
    @SerialName("can_invite") val canInvite: Boolean = false,
    val code: String? = null,
    @SerialName("code_display") val codeDisplay: String? = null,
    val links: ReferralLinksDto? = null,
    val rewards: List<ReferralRewardDto> = emptyList(),
    val stats: ReferralStatsDto? = null,
    val history: List<ReferralHistoryDto> = emptyList(),
    val invited: ReferralInvitedDto? = null,
)
