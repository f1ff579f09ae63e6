/*
 * A price as a currency string paired with an amount in minor units.
 */
package com.brivofen.data.billing

data class BillingPrice(val currency: String, val amountMinor: Long)
