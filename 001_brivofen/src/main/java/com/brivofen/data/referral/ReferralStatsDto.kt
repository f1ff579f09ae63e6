package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Referral reward stats, including progress against the yearly cap. Every field is optional
 * in the payload and falls back to its default.
 */
@Serializable
data class ReferralStatsDto(
    @SerialName("attributed") val attributed: Int = 0,
    @SerialName("paid") val paid: Int = 0,
    @SerialName("days_total") val daysTotal: Int = 0,
    @SerialName("days_this_year") val daysThisYear: Int = 0,
    @SerialName("year_cap") val yearCap: Int? = null,
    @SerialName("year_cap_remaining") val yearCapRemaining: Int = 0,
    @SerialName("debt_days") val debtDays: Int = 0,
)
