package com.brivofen.data.billing.googleplay

/** Motivul pentru care catalogul nu e disponibil. */
enum class StoreUnavailableReason {
    /**
     * StoreCatalog.Unavailable carries only this value, with no further error detail.
     */
    BILLING_UNAVAILABLE,

    NOT_SUPPORTED,

    NO_PRODUCTS,

    ERROR,
}
