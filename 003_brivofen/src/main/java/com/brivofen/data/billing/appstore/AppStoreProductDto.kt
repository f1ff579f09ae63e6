package com.brivofen.data.billing.appstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One product of the catalogue: snake_case keys, non-null scalars with typed zero
 *  defaults for keys that are missing. */
@Serializable
data class AppStoreProductDto(
    @SerialName("product_id") val productId: String = "",
    @SerialName("plan_id") val planId: String = "",
    @SerialName("plan_name") val planName: String = "",
    @SerialName("period_days") val periodDays: Int = 0,
)
