/*
 * Holds the Google Play billing settings as kotlinx.serialization decodes them from snake_case
 * keys; every field has a default, so a missing key yields false, an empty string or an empty
 * list.
 */
package com.brivofen.data.billing.googleplay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike GooglePlayConfig, offerTag here is non-null and has no enabled flag counterpart there.
 */
@Serializable
data class GooglePlayConfigDto(
    @SerialName("enabled") val enabled: Boolean = false,
    @SerialName("package_name") val packageName: String = "",
    @SerialName("product_id") val productId: String = "",
    @SerialName("obfuscated_account_id") val obfuscatedAccountId: String = "",
    @SerialName("plans") val plans: List<GooglePlayPlanDto> = emptyList(),
    @SerialName("offer_tag") val offerTag: String = "",
)
