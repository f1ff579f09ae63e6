/*
 * Snapshots premium status when a web checkout starts, then decides whether a later subscription
 * row shows that the checkout took effect.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionOrigin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WebCheckoutAttempt(
    @SerialName("started_at")
    override val startedAtEpochSeconds: Long = 0,
    @SerialName("premium_until")
    val premiumUntilEpochSeconds: Long = 0,
    @SerialName("is_premium_active")
    val premiumActive: Boolean = false,
) : WebAttempt {

    /**
     * A null, inactive or non-PAYMENT row never counts; if premium was already active at start,
     * the expiry must grow, e.g. saved 1000 with row 2000 counts, row 1000 does not.
     */
    fun activatedBy(row: BillingSubscription?): Boolean =
        row != null &&
            row.isPremiumActive &&
            row.origin == SubscriptionOrigin.PAYMENT &&
            (!premiumActive || row.premiumUntilEpochSeconds > premiumUntilEpochSeconds)
}
