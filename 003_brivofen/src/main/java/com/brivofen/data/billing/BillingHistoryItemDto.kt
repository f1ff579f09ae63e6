/*
 * Serializable billing history entry that maps snake_case keys to properties.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as zero or empty strings instead of failing.
 */
@Serializable
data class BillingHistoryItemDto(
    val date: Long = 0,
    val status: String = "",
    val currency: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0,
    @SerialName("amount_decimal") val amountDecimal: String = "",
    @SerialName("receipt_url") val receiptUrl: String = "",
    @SerialName("offer_phase") val offerPhase: String = "",
)
