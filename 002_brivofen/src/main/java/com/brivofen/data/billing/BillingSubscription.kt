package com.brivofen.data.billing

/**
 * The customer's subscription as the billing layer reads it.
 *
 * Pricing arrives whole ([price]) rather than as separate reads, so an amount
 * and its currency always come from the same snapshot.
 */
data class BillingSubscription(
    /** Billing-side state. */
    val status: String,
    /** Display label for [status]. */
    val statusLabel: String,
    val planName: String,
    val purchaseDateEpochSeconds: Long,
    val currentPeriodEndEpochSeconds: Long,
    val premiumUntilEpochSeconds: Long,
    val daysRemaining: Int,
    val periodDays: Int,
    /** Whether the subscription currently grants premium. */
    val isPremiumActive: Boolean,
    /** Whether the subscription renews on its own. */
    val autoRenew: Boolean,
    /** True when the current paid period ends instead of renewing. */
    val cancelAtPeriodEnd: Boolean,
    val price: BillingPrice,
    val gracePeriodEndsAtEpochSeconds: Long,
    /** Where it was bought; defaults to [SubscriptionOrigin.PAYMENT]. */
    val origin: SubscriptionOrigin = SubscriptionOrigin.PAYMENT,
    /** Store-side lifecycle snapshot, or null when there is none. */
    val store: StoreSubscription? = null,
)
