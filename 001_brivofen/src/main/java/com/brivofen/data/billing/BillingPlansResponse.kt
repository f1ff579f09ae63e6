/*
 * Holds the raw JSON found under the "data" key, or null when that key is absent from the
 * response.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BillingPlansResponse(@SerialName("data") val data: JsonElement? = null)
