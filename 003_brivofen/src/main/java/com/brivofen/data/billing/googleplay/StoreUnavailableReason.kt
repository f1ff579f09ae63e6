/*
 * Enumerates the fixed set of reasons the store can be unavailable.
 */
package com.brivofen.data.billing.googleplay

enum class StoreUnavailableReason {
    BILLING_UNAVAILABLE,
    NOT_SUPPORTED,
    NO_PRODUCTS,
    ERROR,
    NOT_ALLOWED,
}
