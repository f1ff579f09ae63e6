/*
 * Decodes checkout JSON, mapping snake_case keys onto the camelCase properties.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string.
 */
@Serializable
data class CheckoutDataDto(
    @SerialName("invoice_id") val invoiceId: String = "",
    val status: String = "",
    @SerialName("payment_url") val paymentUrl: String = "",
)
