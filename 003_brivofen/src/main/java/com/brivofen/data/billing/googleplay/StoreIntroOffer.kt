/*
 * Holds the price and billing period of an introductory offer and derives a trial flag and a day
 * count from them. A zero-price "P1W" offer with one period has 7 trial days; with two periods it
 * has none.
 */
package com.brivofen.data.billing.googleplay

/**
 * An introductory offer of a store subscription plan.
 *
 * A price of `0` marks it as a free trial.
 */
data class StoreIntroOffer(
    /** Play offer id. */
    val offerId: String?,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    /** ISO 8601 billing period, e.g. "P7D". */
    val billingPeriod: String,
    val periods: Int,
) {
    val isFreeTrial: Boolean
        get() = priceAmountMicros == 0L

    /**
     * Length of the free trial in days. `null` for a paid offer, a period not given in days or
     * weeks, or a trial spanning more than one period.
     */
    val freeTrialDays: Int?
        get() = isoDaysOf(billingPeriod)
            ?.takeIf { isFreeTrial && periods == 1 }
}
