/*
 * Sealed result of a purchase, so a when over it must handle purchased, pending, cancelled and
 * failed.
 */
package com.brivofen.data.billing.appstore

sealed interface StoreKitPurchase {
    /**
     * Only this case carries a transaction.
     */
    data class Purchased(
        val transaction: AppStoreTransaction,
    ) : StoreKitPurchase

    data object Pending : StoreKitPurchase
    data object Cancelled : StoreKitPurchase
    data class Failed(
        val failure: StoreKitFailure,
    ) : StoreKitPurchase
}
