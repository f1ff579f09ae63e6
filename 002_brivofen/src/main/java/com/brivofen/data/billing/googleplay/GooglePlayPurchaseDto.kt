/*
 * Holds a Google Play purchase decoded with kotlinx.serialization; every field has a default, so
 * JSON missing a key still decodes.
 */
package com.brivofen.data.billing.googleplay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiryTime alone defaults to null; the other fields fall back to an empty string or false.
 */
@Serializable
data class GooglePlayPurchaseDto(
    val state: String = "",
    val entitled: Boolean = false,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("expiry_time") val expiryTime: String? = null,
    @SerialName("plan_name") val planName: String = "",
    @SerialName("base_plan_id") val basePlanId: String = "",
    val acknowledged: Boolean = false,
)
