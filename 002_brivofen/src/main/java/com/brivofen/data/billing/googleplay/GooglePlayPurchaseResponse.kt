/*
 * Wraps an optional purchase payload held under the JSON key "data".
 */
package com.brivofen.data.billing.googleplay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing or null "data" key leaves data null.
 */
@Serializable
data class GooglePlayPurchaseResponse(@SerialName("data") val data: GooglePlayPurchaseDto? = null)
