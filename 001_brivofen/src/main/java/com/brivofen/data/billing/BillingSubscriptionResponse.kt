/*
 * Models a serialized subscription response whose data object may be missing and then decodes to
 * null.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingSubscriptionResponse(
    @SerialName("data")
    val data: SubscriptionInfoDto? = null,
)
