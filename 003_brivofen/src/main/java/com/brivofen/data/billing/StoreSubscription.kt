/*
 * Holds one store subscription snapshot; product id defaults to empty, while renewal time, manage
 * link, offer phase and renewal price may be null.
 */
package com.brivofen.data.billing

data class StoreSubscription(
    val provider: StoreProvider,
    val state: StoreSubscriptionState,
    val autoRenew: Boolean,
    val basePlanId: String,
    val renewsOrExpiresAtEpochSeconds: Long?,
    val manageUrl: String?,
    val productId: String = "",
    val offerPhase: StoreOfferPhase? = null,
    val renewalPrice: BillingPrice? = null,
)
