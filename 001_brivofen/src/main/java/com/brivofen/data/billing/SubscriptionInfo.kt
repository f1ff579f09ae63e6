/*
 * Pairs an optional current subscription with a list of billing history items.
 */
package com.brivofen.data.billing

data class SubscriptionInfo(
    val subscription: BillingSubscription?,
    val history: List<BillingHistoryItem>,
)
