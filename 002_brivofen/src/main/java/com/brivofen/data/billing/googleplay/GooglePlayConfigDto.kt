/*
 * Holds Google Play billing settings decoded from JSON, nested under the data field of
 * GooglePlayConfigResponse.
 */
package com.brivofen.data.billing.googleplay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode as disabled, empty strings and
 * no plans.
 */
@Serializable
data class GooglePlayConfigDto(
    val enabled: Boolean = false,
    @SerialName("package_name") val packageName: String = "",
    @SerialName("product_id") val productId: String = "",
    @SerialName("obfuscated_account_id") val obfuscatedAccountId: String = "",
    val plans: List<GooglePlayPlanDto> = emptyList(),
)
