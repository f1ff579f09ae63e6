/*
 * Drives the App Store purchase path end to end against the backend's App Store routes and
 * StubAppStore, with a new account for each test. Setup signs in that account and waits until the
 * enabled config carries a new appAccountToken, the catalogue is Ready and the purchase state is
 * Idle, so every test starts from a settled store. A purchase first ends as a pending failure; a
 * test then marks the sale paid through StubAppStore and watches the backend's verdicts, the store
 * notice and the restore state. The routes and StubAppStore keep their records across tests, so
 * the checks filter by this account's token or count only new verdicts.
 */
package com.brivofen.appstore

import com.brivofen.auth.AccountsTestBase
import com.brivofen.core.error.AppError
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.appstore.AppStoreConfigState
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.data.billing.googleplay.StoreRestoreState
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import com.brivofen.stubs.backend.AppStoreRoutes
import com.brivofen.stubs.store.StubAppStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The backend and the started graph come from the base class, one per class, so every test here
 * shares the same store objects read below.
 */
class AppStorePurchaseTest : AccountsTestBase() {
    private val routes = backend.area<AppStoreRoutes>()
    private val purchases = graph.appStorePurchases
    private val store = graph.appStoreBilling
    private val billing = graph.billingRepository

    /**
     * Suspends until the flow emits a value that done accepts, and fails with a timeout after 20
     * seconds instead of hanging the run.
     */
    private suspend fun <T> Flow<T>.await(done: (T) -> Boolean): T = withTimeout(20_000) { first(done) }

    /** A fresh account, signed in from the USA Storefront, with its App Store catalogue loaded. */
    @BeforeEach
    fun signUp() = runBlocking {
        StubAppStore.signInAnotherAppleId()
        StubAppStore.storefront = "USA"
        StubAppStore.timeZone = "America/New_York"
        // The token is read before logout so the wait below can tell the new account's config from
        // the one still held for the previous account.
        val previous = purchases.enabledConfig?.appAccountToken
        // A previous test can leave a session on the shared graph, so logout runs only when one is
        // active.
        if (graph.authRepository.isLoggedIn.value) graph.authRepository.logout()
        graph.authRepository.completeAccountCreation(graph.authRepository.createAccountNumberAccount().getOrThrow()).getOrThrow()
        purchases.config.await { it is AppStoreConfigState.Enabled && it.config.appAccountToken != previous }
        store.catalog.await { it is StoreCatalog.Ready }
        billing.purchaseState.await { it == PurchaseState.Idle }
        // getOrThrow makes setup fail at once if the new account's subscription cannot be read.
        billing.getSubscription().getOrThrow()
        Unit
    }

    /**
     * Every account's sales are kept in one StubAppStore list. Matching the appAccountToken keeps
     * only this account's sales, and the !! throws if the config is not Enabled.
     */
    private fun salesOfThisAccount() = StubAppStore.sales().filter { it.appAccountToken == purchases.enabledConfig!!.appAccountToken }

    @Test
    fun `the catalogue loads for the Storefront, a purchase ends pending and unpaid, restore finds nothing`() = runBlocking {
        // The backend keeps its verdicts across this class's tests, so only new ones count here.
        val verdictsBefore = routes.verdicts.size
        val offers = (store.catalog.value as StoreCatalog.Ready).offers
        // The offers must follow the backend's products in the same order, with prices formatted
        // for the USA Storefront set in setup.
        assertEquals(routes.products.map { it.productId }, offers.map { it.basePlanId })
        assertEquals(listOf("$4.99", "$39.99"), offers.map { it.formattedPrice })
        assertEquals(PurchaseChannel.APP_STORE, graph.appStoreChannelGate.purchaseChannel.value)

        store.purchase(offers.first().basePlanId)
        // The sale is unpaid, so the purchase does not activate. It ends as Failed with the
        // pending error, and exactly one sale is recorded for this account.
        assertEquals(PurchaseState.Failed(AppError.Billing.AppStorePurchasePending), billing.purchaseState.await { it is PurchaseState.Failed })
        assertEquals(StoreNotice.PURCHASE_PENDING, store.notice.value)
        assertEquals(1, salesOfThisAccount().size)

        store.restorePurchases()
        // The wait skips Idle and Restoring. An unpaid sale gives NothingToRestore and sends no
        // new verdict to the backend.
        assertEquals(StoreRestoreState.NothingToRestore, store.restoreState.await { it != StoreRestoreState.Idle && it != StoreRestoreState.Restoring })
        assertEquals(verdictsBefore, routes.verdicts.size)
        assertTrue(billing.premiumActive.value != true)

        // StoreKit's sheet is not here, so Apple's subscriptions page goes to the program's opener.
        val opened = CompletableDeferred<String>()
        // The graph's opener is replaced so the URL is captured instead of launched. The deferred
        // keeps the first URL passed to it.
        graph.openExternal = { opened.complete(it) }
        store.openSubscriptionCenter(null)
        assertEquals("https://apps.apple.com/account/subscriptions", withTimeout(5_000) { opened.await() })
    }

    @Test
    fun `a transaction turned paid reaches the backend, is verified and activates the store purchase`() = runBlocking {
        // Buys the last product, and single() below also checks that this account has exactly one
        // sale.
        store.purchase(routes.products.last().productId)
        billing.purchaseState.await { it is PurchaseState.Failed }
        val sale = salesOfThisAccount().single()
        // Apple took the money: set by the test alone. StoreKit then hands the transaction over.
        StubAppStore.markPaid(sale.transaction.transactionId)

        assertEquals(PurchaseState.Activated, billing.purchaseState.await { it == PurchaseState.Activated })
        // The backend holds exactly one verdict for this transaction, and that verdict is
        // entitled.
        assertEquals(listOf(true), routes.verdicts.filter { it.transactionId == sale.transaction.transactionId }.map { it.entitled })
        assertTrue(sale.finished)
        assertNull(store.notice.value)
        assertEquals(false, store.hasUnconfirmedPurchase.value)

        // The paid subscription is the Apple ID's entitlement now, so a restore finds it.
        store.restorePurchases()
        assertEquals(StoreRestoreState.Restored, store.restoreState.await { it != StoreRestoreState.Idle && it != StoreRestoreState.Restoring })
    }

    @Test
    fun `a Storefront where the App Store does not sell offers the website only`() = runBlocking {
        StubAppStore.storefront = "RUS"
        // The new Storefront is only read when the catalogue is refreshed, so the config and
        // catalogue change after this call.
        store.refreshCatalog()
        val disabled = purchases.config.await { it is AppStoreConfigState.Disabled } as AppStoreConfigState.Disabled
        assertEquals("/plans", disabled.webCheckout?.path)
        assertEquals(PurchaseChannel.WEBSITE, graph.appStoreChannelGate.purchaseChannel.await { it == PurchaseChannel.WEBSITE })
        assertEquals(StoreCatalog.Unavailable(StoreUnavailableReason.NO_PRODUCTS), store.catalog.await { it is StoreCatalog.Unavailable })

        // With the store off, a purchase is not started at all.
        store.purchase(routes.products.first().productId)
        // When nothing starts there is no state to wait for, so a fixed half second gives a
        // wrongly started purchase time to show before Idle is checked.
        delay(500)
        assertEquals(PurchaseState.Idle, billing.purchaseState.value)
    }

    @Test
    fun `a purchase paid for another account is refused and tells the user`() = runBlocking {
        store.purchase(routes.products.first().productId)
        billing.purchaseState.await { it is PurchaseState.Failed }
        val sale = salesOfThisAccount().single()
        // Switching accounts before the payment lands leaves the sale tied to the old
        // appAccountToken.
        graph.authRepository.logout()
        graph.authRepository.completeAccountCreation(graph.authRepository.createAccountNumberAccount().getOrThrow()).getOrThrow()
        // Waits for the new account's token so the paid transaction arrives while a different
        // account is enabled.
        purchases.config.await { it is AppStoreConfigState.Enabled && it.config.appAccountToken != sale.appAccountToken }
        StubAppStore.markPaid(sale.transaction.transactionId)

        assertEquals(StoreNotice.OTHER_ACCOUNT, store.notice.await { it == StoreNotice.OTHER_ACCOUNT })
        // No verdict was recorded for this transaction, so it was refused before the backend
        // verified it.
        assertTrue(routes.verdicts.none { it.transactionId == sale.transaction.transactionId })
        // The answer settles it: the transaction is finished and nothing stays unconfirmed.
        assertTrue(sale.finished)
        assertEquals(false, store.hasUnconfirmedPurchase.value)
        assertTrue(billing.premiumActive.value != true)
    }
}
