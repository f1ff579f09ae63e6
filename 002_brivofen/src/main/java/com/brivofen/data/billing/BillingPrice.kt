package com.brivofen.data.billing

/** A price: currency, amount in minor units and its decimal form. */
data class BillingPrice(
    val currency: String,
    val amountMinor: Long,
    val amountDecimal: String = "",
)
