/*
 * Sealed result of a product load, so a `when` must handle both Loaded and Failed.
 */
package com.brivofen.data.billing.appstore

/**
 * Result of loading StoreKit products: either the loaded products or the failure.
 */
sealed interface StoreKitProducts {
    data class Loaded(val products: List<StoreKitProduct>) : StoreKitProducts
    data class Failed(val failure: StoreKitFailure) : StoreKitProducts
}
