package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subscription info response: the current subscription, if any, and the billing history.
 * Both fields are optional on the wire; `subscription` defaults to null and
 * `billing_history` to an empty list.
 */
@Serializable
data class SubscriptionInfoDto(
    val subscription: SubscriptionDto? = null,
    @SerialName("billing_history")
    val billingHistory: List<BillingHistoryItemDto> = emptyList(),
)
