/*
 * Serializable wire form of one billing-history row; every field has a default, so an absent key
 * decodes to 0 or "" instead of failing.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingHistoryItemDto(
    @SerialName("date") val date: Long = 0L,
    @SerialName("status") val status: String = "",
    @SerialName("currency") val currency: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0L,
    @SerialName("receipt_url") val receiptUrl: String = "",
)
