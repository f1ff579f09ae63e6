package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of a checkout request. */
@Serializable
internal data class CheckoutRequest(
    @SerialName("plan_id") val planId: String,
    /** Optional buyer email. */
    @SerialName("buyer_email") val buyerEmail: String? = null,
    val provider: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
)
