/*
 * Decodes one catalog price from JSON. Absent fields fall back to an empty currency, a zero
 * amount_minor and active true.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingCatalogPriceDto(
    @SerialName("currency") val currency: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0,
    @SerialName("active") val active: Boolean = true,
)
