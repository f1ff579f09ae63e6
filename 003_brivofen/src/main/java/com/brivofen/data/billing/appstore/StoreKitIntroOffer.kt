/*
 * Describes a product's introductory offer: price, billing period, period count and payment mode.
 */
package com.brivofen.data.billing.appstore

data class StoreKitIntroOffer(
    val displayPrice: String,
    val priceMicros: Long,
    val billingPeriod: String,
    val periodCount: Int,
    val paymentMode: StoreKitIntroPaymentMode,
)
