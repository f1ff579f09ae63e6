/*
 * Holds the checkout reply. data stays null when the field is absent.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingCheckoutResponse(
    @SerialName("data") val data: CheckoutDataDto? = null,
)
