/*
 * Declares the serializable price shape that maps snake_case JSON keys to price fields.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so missing keys decode to an empty string or zero instead of failing.
 */
@Serializable
data class BillingPriceDto(
    @SerialName("currency") val currency: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0L,
    @SerialName("amount_decimal") val amountDecimal: String = "",
)
