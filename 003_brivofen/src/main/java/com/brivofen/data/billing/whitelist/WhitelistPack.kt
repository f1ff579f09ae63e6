/*
 * Holds one whitelist pack offering: its kind, byte allowance, price and savings percentage.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.billing.BillingPrice

data class WhitelistPack(
    val id: String,
    val code: String,
    val kind: WhitelistPackKind,
    val bytes: Long,
    val price: BillingPrice,
    val savingsPercent: Int
)
