/*
 * Holds one billing history entry with its price, optional receipt and offer phase.
 */
package com.brivofen.data.billing

data class BillingHistoryItem(
    val dateEpochSeconds: Long,
    val status: String,
    val price: BillingPrice,
    val receiptUrl: String?,
    val offerPhase: StoreOfferPhase? = null,
)
