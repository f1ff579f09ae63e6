/*
 * Holds an invoice id and a raw status string, each defaulting to empty when missing from the
 * payload.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WhitelistPurchaseDto(
    @SerialName("invoice_id") val invoiceId: String = "",
    @SerialName("status") val status: String = "",
)
