/*
 * Sealed result of a sync: synced, cancelled, or failed with its StoreKitFailure.
 */
package com.brivofen.data.billing.appstore

sealed interface StoreKitSync {
    data object Synced : StoreKitSync
    data object Cancelled : StoreKitSync
    data class Failed(
        val failure: StoreKitFailure,
    ) : StoreKitSync
}
