package com.brivofen.data.billing

/** Which backend rail issues the payment link. */
enum class PaymentProvider(val wire: String) {
    /**
     * PendingPurchase.provider is compared with these. Only platega gets the one-hour resume
     * window.
     */
    WATA("wata"),

    PLATEGA("platega"),
}
