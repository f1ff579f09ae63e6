/*
 * Holds a subscription's billing state as an immutable value, with every time kept as epoch
 * seconds.
 */
package com.brivofen.data.billing

/**
 * Only origin has a default, so callers that leave it out get SubscriptionOrigin.PAYMENT.
 */
data class BillingSubscription(
    val status: String,
    val statusLabel: String,
    val planName: String,
    val purchaseDateEpochSeconds: Long,
    val currentPeriodEndEpochSeconds: Long,
    val premiumUntilEpochSeconds: Long,
    val daysRemaining: Int,
    val periodDays: Int,
    val isPremiumActive: Boolean,
    val autoRenew: Boolean,
    val cancelAtPeriodEnd: Boolean,
    val price: BillingPrice,
    val gracePeriodEndsAtEpochSeconds: Long,
    val origin: SubscriptionOrigin = SubscriptionOrigin.PAYMENT,
)
