package com.brivofen.data.billing.appstore

/** StoreKit operations the platform side provides to the shared purchase code. */
interface AppStoreKit {
    /** The app's bundle identifier, if known. */
    val bundleIdentifier: String?

    /** Whether this device may make payments. */
    fun canMakePayments(): Boolean

    /** Loads the given products from the App Store. */
    suspend fun loadProducts(productIds: List<String>): StoreKitProducts

    /** Whether the current Apple ID may use the introductory offer of the
     *  given subscription group. */
    suspend fun introOfferEligibility(groupId: String): StoreKitIntroEligibility

    /** Opens the Apple payment sheet for the product, tagged with the app
     *  account token, and returns how the purchase resolved. */
    suspend fun purchase(
        productId: String,
        appAccountToken: String,
    ): StoreKitPurchase

    /** Transactions not yet finished. */
    suspend fun unfinishedTransactions(): List<AppStoreTransaction>

    /** Transactions this Apple ID currently holds an entitlement to. */
    suspend fun currentEntitlements(): List<AppStoreTransaction>

    /** Forces a refresh of transactions from Apple. */
    suspend fun sync(): StoreKitSync

    /** Finishes the transaction with the given id. */
    suspend fun finish(transactionId: String): Boolean

    /** Receives transactions StoreKit delivers on its own, such as renewals;
     *  null removes the listener. */
    fun setTransactionListener(listener: ((AppStoreTransaction) -> Unit)?)

    /** Opens Apple's subscription management sheet. */
    suspend fun showManageSubscriptions(): Boolean
}
