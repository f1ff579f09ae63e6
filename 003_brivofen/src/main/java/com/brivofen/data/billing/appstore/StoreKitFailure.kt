/*
 * Lists the kinds of StoreKit failure, such as network or unavailable product.
 */
package com.brivofen.data.billing.appstore

enum class StoreKitFailure {
    NETWORK,
    NOT_ALLOWED,
    NOT_AVAILABLE,
    PRODUCT_UNAVAILABLE,
    UNKNOWN
}
