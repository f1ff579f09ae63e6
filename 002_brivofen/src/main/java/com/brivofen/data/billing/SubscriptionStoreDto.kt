/*
 * Holds one subscription record that kotlinx.serialization converts to and from JSON, mapping
 * snake_case keys onto Kotlin properties.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each JSON key is optional and a missing key decodes to empty
 * text, false or 0L.
 */
@Serializable
internal data class SubscriptionStoreDto(
    @SerialName("provider") val provider: String = "",
    @SerialName("state") val state: String = "",
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("base_plan_id") val basePlanId: String = "",
    @SerialName("renews_or_expires_at") val renewsOrExpiresAt: Long = 0L,
    @SerialName("manage_url") val manageUrl: String = "",
)
