package com.brivofen.data.billing.googleplay

/** O oferta din catalog: un plan de baza cu pretul de afisat. */
data class StoreOffer(
    val planId: String,
    val planName: String,
    val basePlanId: String,
    val periodDays: Int,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val billingPeriod: String,
)
