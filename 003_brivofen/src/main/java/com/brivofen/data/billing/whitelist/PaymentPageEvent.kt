package com.brivofen.data.billing.whitelist

/**
 * How the payment page ended.
 */
enum class PaymentPageEvent {
    /** The payment page was closed. */
    CLOSED,

    /** The payment page redirected to the success page. */
    SUCCESS_REDIRECT,

    /** The payment page redirected to the failure page. */
    FAIL_REDIRECT,
}
