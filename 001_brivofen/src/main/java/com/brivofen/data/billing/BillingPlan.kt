/*
 * Holds one billing plan: its id, name, tier, billing period in days and price.
 */
package com.brivofen.data.billing

data class BillingPlan(
    val id: String,
    val name: String,
    val tier: String,
    val periodDays: Int,
    val price: BillingPrice,
)
