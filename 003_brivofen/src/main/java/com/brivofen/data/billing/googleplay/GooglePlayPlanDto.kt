package com.brivofen.data.billing.googleplay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One plan of the Google Play config, as the wire names it; absent keys decode as empty. */
@Serializable
data class GooglePlayPlanDto(
    @SerialName("plan_id") val planId: String = "",
    @SerialName("plan_name") val planName: String = "",
    @SerialName("base_plan_id") val basePlanId: String = "",
    @SerialName("period_days") val periodDays: Int = 0,
)
