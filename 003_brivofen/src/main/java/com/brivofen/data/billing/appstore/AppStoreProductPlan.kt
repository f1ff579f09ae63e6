package com.brivofen.data.billing.appstore

/**
 * One entry of the App Store catalogue: the product id and the plan it buys,
 * with the plan's name and how many days it lasts.
 *
 * `productId` is a [String], not an enum, so the table is not fixed in the client.
 */
data class AppStoreProductPlan(
    val productId: String,
    val planId: String,
    val planName: String,
    val periodDays: Int,
)
