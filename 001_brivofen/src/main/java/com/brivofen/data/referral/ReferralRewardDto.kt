/*
 * Describes a referral reward decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class ReferralRewardDto(
    @SerialName("plan_id")
    val planId: String = "",
    @SerialName("plan_name")
    val planName: String = "",
    @SerialName("period_days")
    val periodDays: Int = 0,
    @SerialName("referrer_days")
    val referrerDays: Int = 0,
    @SerialName("referee_days")
    val refereeDays: Int = 0,
)
