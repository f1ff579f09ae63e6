/*
 * Maps a JSON transaction record for kotlinx.serialization, binding snake_case keys to Kotlin
 * properties.
 */
package com.brivofen.data.billing.appstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a record missing any key still decodes, giving empty strings,
 * false or a null expiry.
 */
@Serializable
data class AppStoreTransactionDto(
    val state: String = "",
    val entitled: Boolean = false,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("plan_name") val planName: String = "",
    @SerialName("product_id") val productId: String = "",
    val environment: String = "",
)
