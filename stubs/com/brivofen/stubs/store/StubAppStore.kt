// Stand-in for the App Store (StoreKit, `AppStoreKit`, and the Storefront behind
// `AppStoreRegionHints`): it sells the products configured here, and records each transaction it
// issued with the app account token it was tagged with. The App Store is not here, so no money is
// taken: a purchase stays unpaid (StoreKit's "pending" answer) and nothing in the program or the
// stand-ins sets it otherwise. Only test code may report one paid ([markPaid]); the store then
// delivers it to the app's transaction listener, as StoreKit does with an approved purchase.
package com.brivofen.stubs.store

import com.brivofen.data.billing.appstore.AppStoreKit
import com.brivofen.data.billing.appstore.AppStoreRegionHints
import com.brivofen.data.billing.appstore.AppStoreTransaction
import com.brivofen.data.billing.appstore.StoreKitFailure
import com.brivofen.data.billing.appstore.StoreKitIntroEligibility
import com.brivofen.data.billing.appstore.StoreKitProduct
import com.brivofen.data.billing.appstore.StoreKitProducts
import com.brivofen.data.billing.appstore.StoreKitPurchase
import com.brivofen.data.billing.appstore.StoreKitSync
import java.security.SecureRandom
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StubAppStore {
    class Sale(val transaction: AppStoreTransaction, val appAccountToken: String) {
        /** Whether Apple took the payment; it never does here. */
        @Volatile
        var paid: Boolean = false

        @Volatile
        var finished: Boolean = false
    }

    const val BUNDLE_ID = "com.brivofen.app"
    const val GROUP_ID = "premium"

    /** What the store sells: the app's products as App Store Connect lists them. */
    val products = CopyOnWriteArrayList(listOf(
        StoreKitProduct("com.brivofen.premium.month", "$4.99", 4_990_000, "USD", "P1M", GROUP_ID, null),
        StoreKitProduct("com.brivofen.premium.year", "$39.99", 39_990_000, "USD", "P1Y", GROUP_ID, null),
    ))

    /** The current Storefront's country (alpha-3) and the device's time zone. */
    @Volatile
    var storefront: String? = "USA"

    @Volatile
    var timeZone: String? = TimeZone.getDefault().id

    private val sales = ConcurrentHashMap<String, Sale>()
    private val listeners = CopyOnWriteArrayList<(AppStoreTransaction) -> Unit>()
    private val random = SecureRandom()

    fun sale(signedTransaction: String): Sale? = sales.values.find { it.transaction.signedTransaction == signedTransaction }

    fun sales(): List<Sale> = sales.values.toList()

    /** Tests only: Apple reports the purchase paid and StoreKit hands it to the app. */
    fun markPaid(transactionId: String) {
        val sale = sales.getValue(transactionId)
        sale.paid = true
        listeners.forEach { it(sale.transaction) }
    }

    /** Tests only: another Apple ID signs in to the store, with nothing bought. */
    fun signInAnotherAppleId() = sales.clear()

    private fun sell(productId: String, appAccountToken: String): Sale {
        val id = (1..16).map { random.nextInt(10) }.joinToString("")
        val signed = "as_" + (1..40).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        val transaction = AppStoreTransaction(id, id, productId, signed, verified = true, autoRenewable = true, revoked = false)
        return Sale(transaction, appAccountToken).also { sales[id] = it }
    }

    /** StoreKit on this machine: the store above, with no payment sheet. */
    class Kit(override val bundleIdentifier: String? = BUNDLE_ID) : AppStoreKit {
        private var listener: ((AppStoreTransaction) -> Unit)? = null

        override fun canMakePayments() = true

        override suspend fun loadProducts(productIds: List<String>): StoreKitProducts =
            StoreKitProducts.Loaded(products.filter { it.productId in productIds })

        override suspend fun introOfferEligibility(groupId: String) =
            if (sales.values.any { it.paid }) StoreKitIntroEligibility.INELIGIBLE else StoreKitIntroEligibility.ELIGIBLE

        /** The purchase is recorded, but no payment is taken: StoreKit answers it pending. */
        override suspend fun purchase(productId: String, appAccountToken: String): StoreKitPurchase {
            if (products.none { it.productId == productId }) return StoreKitPurchase.Failed(StoreKitFailure.PRODUCT_UNAVAILABLE)
            sell(productId, appAccountToken)
            return StoreKitPurchase.Pending
        }

        override suspend fun unfinishedTransactions() = sales.values.filter { it.paid && !it.finished }.map { it.transaction }

        override suspend fun currentEntitlements() = sales.values.filter { it.paid }.map { it.transaction }

        override suspend fun sync(): StoreKitSync = StoreKitSync.Synced

        override suspend fun finish(transactionId: String): Boolean {
            val sale = sales[transactionId]?.takeIf { it.paid } ?: return false
            sale.finished = true
            return true
        }

        override fun setTransactionListener(listener: ((AppStoreTransaction) -> Unit)?) {
            this.listener?.let { listeners.remove(it) }
            this.listener = listener
            listener?.let { listeners.add(it) }
        }

        /** Apple's subscription sheet is not on this machine. */
        override suspend fun showManageSubscriptions() = false
    }

    /** The Storefront and time zone above. */
    object RegionHints : AppStoreRegionHints {
        override suspend fun storefrontCountryCode() = storefront

        override fun timeZoneIdentifier() = timeZone
    }

    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
}
