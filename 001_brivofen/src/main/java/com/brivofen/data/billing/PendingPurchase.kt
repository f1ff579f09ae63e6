package com.brivofen.data.billing

import kotlinx.serialization.Serializable

/**
 * A purchase that has been started but is not yet confirmed.
 */
@Serializable
data class PendingPurchase(
    val planId: String = "",
    val idempotencyKey: String = "",
    val buyerEmail: String? = null,
    val invoiceId: String? = null,
    val paymentUrl: String? = null,
    val createdAtEpochSeconds: Long = 0,
    /**
     * The account's premium end time at the moment the purchase was created, before payment.
     *
     * Null when it was not recorded.
     */
    val baselinePremiumUntilEpochSeconds: Long? = null,
    /** Wire value of [PurchaseKind.wire]. */
    val kind: String = PurchaseKind.SUBSCRIPTION.wire,
    val provider: String? = null,
    val paymentMethod: String? = null,
    /** Issue time in Unix epoch seconds. */
    val issuedAtEpochSeconds: Long? = null,
)
