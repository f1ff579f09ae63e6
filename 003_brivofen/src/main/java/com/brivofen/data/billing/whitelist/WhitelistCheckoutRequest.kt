/*
 * Serializable JSON body that WhitelistPackApi.checkout posts to start buying a whitelist pack.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only packId is required; the other fields default to null.
 */
@Serializable
data class WhitelistCheckoutRequest(
    @SerialName(value = "pack_id") val packId: String,
    @SerialName(value = "buyer_email") val buyerEmail: String? = null,
    val provider: String? = null,
    @SerialName(value = "payment_method") val paymentMethod: String? = null
)
