/*
 * Describes one StoreKit product with price, currency, billing period, subscription group and an
 * optional introductory offer.
 */
package com.brivofen.data.billing.appstore

data class StoreKitProduct(
    val productId: String,
    val displayPrice: String,
    val priceMicros: Long,
    val currencyCode: String,
    val billingPeriod: String,
    val subscriptionGroupId: String,
    val introOffer: StoreKitIntroOffer?,
)
