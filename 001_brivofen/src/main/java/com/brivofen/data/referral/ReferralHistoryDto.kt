/*
 * Serializable referral history record; missing JSON fields decode to empty strings or zero days.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralHistoryDto(
    @SerialName("date")
    val date: String = "",
    @SerialName("kind")
    val kind: String = "",
    @SerialName("days")
    val days: Int = 0,
)
