package com.brivofen.data.billing.googleplay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization still writes the raw token into the JSON body; only toString output is masked.
 */
@Serializable
data class GooglePlayPurchaseRequest(
    // purchaseToken is sensitive; the manual toString() below redacts it.
    @SerialName("purchase_token") val purchaseToken: String,
) {
    override fun toString(): String = "GooglePlayPurchaseRequest(purchaseToken=<redacted>)"
}
