package com.brivofen.data.billing.googleplay

/**
 * A selectable Play offer for one plan, with an optional [StoreIntroOffer].
 */
data class StoreOffer(
    val planId: String,
    val planName: String,
    val basePlanId: String,
    val periodDays: Int,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val billingPeriod: String,
    val intro: StoreIntroOffer? = null,
)
