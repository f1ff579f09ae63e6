/*
 * The wire form of a price, read from "currency" and "amount_minor"; either key, if missing, takes
 * its default.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingPriceDto(@SerialName("currency") val currency: String = "", @SerialName("amount_minor") val amountMinor: Long = 0L)
