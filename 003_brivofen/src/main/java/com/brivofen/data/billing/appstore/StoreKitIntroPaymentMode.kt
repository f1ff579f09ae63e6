package com.brivofen.data.billing.appstore

/**
 * StoreKit introductory-offer payment mode.
 */
enum class StoreKitIntroPaymentMode {
    /** Charged per period for `periodCount` periods. */
    PAY_AS_YOU_GO,

    /** Paid up front for the introductory period. */
    PAY_UP_FRONT,

    /** Free for the introductory period. */
    FREE_TRIAL,

    /** Any other or unreported payment mode. */
    OTHER,
}
