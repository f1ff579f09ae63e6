/*
 * Holds one billing history entry decoded with kotlinx.serialization; every field has a default,
 * so an absent key decodes to zero or an empty string.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class BillingHistoryItemDto(
    @SerialName("date") val date: Long = 0L,
    @SerialName("status") val status: String = "",
    @SerialName("currency") val currency: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0L,
    @SerialName("amount_decimal") val amountDecimal: String = "",
    @SerialName("receipt_url") val receiptUrl: String = "",
)
