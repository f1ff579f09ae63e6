package com.brivofen.data.billing

/**
 * The store-derived part of a store-billed subscription.
 */
data class StoreSubscription(
    /** Lifecycle state as the store reports it. */
    val state: StoreSubscriptionState,
    /** True = renews itself at the end of the billing period; false = stops at the end of the term. */
    val autoRenew: Boolean,
    /** The base plan that was bought. */
    val basePlanId: String,
    /** When the current term ends (renews for autoRenew=true, stops for false). */
    val renewsOrExpiresAtEpochSeconds: Long?,
    /** Link to the subscription's management page. */
    val manageUrl: String?,
)
