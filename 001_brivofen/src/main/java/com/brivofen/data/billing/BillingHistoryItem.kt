package com.brivofen.data.billing

/** Строка истории платежей. Мапится из [BillingHistoryItemDto] через [toDomain]. */
data class BillingHistoryItem(
    val dateEpochSeconds: Long,
    val status: String,
    val price: BillingPrice,
    val receiptUrl: String?,
)
