package com.brivofen.data.billing

/**
 * newInvoice defaults to true; callers reusing an existing invoice must pass false.
 */
data class CheckoutOutcome(
    val invoiceId: String,
    val paymentUrl: String,
    val activatedImmediately: Boolean,
    /** True if a fresh invoice was just created. */
    val newInvoice: Boolean = true,
)
