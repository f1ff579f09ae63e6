/*
 * Tests the Google Play purchase flow against the backend's Play routes and StubPlayStore. Before
 * each test, signUp creates a new account and waits until that account's Play config is Enabled
 * and billing is Idle. The tests then buy a plan, mark a sale paid, run a restore or pass a token
 * straight to onOwnedPurchaseFound. Each checks the resulting PurchaseState, store notice, premium
 * flag and how often the backend received the token. Only the other-account test sets an order,
 * and it is pushed last.
 */
package com.brivofen.googleplay

import com.brivofen.auth.AccountsTestBase
import com.brivofen.core.error.AppError
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.googleplay.GooglePlayConfigState
import com.brivofen.data.billing.googleplay.PlayPurchaseTokenStore
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.data.billing.googleplay.StoreRestoreState
import com.brivofen.stubs.backend.GooglePlayRoutes
import com.brivofen.stubs.store.StubPlayStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Under OrderAnnotation, unannotated tests take JUnit's default order, so only the test marked
 * Int.MAX_VALUE is pinned to run after all the others.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GooglePlayPurchaseTest : AccountsTestBase() {
    private val play = backend.area<GooglePlayRoutes>()
    private val purchases = graph.googlePlayPurchases
    private val store = graph.storeBilling
    private val billing = graph.billingRepository

    /**
     * Null until the config is Enabled; it identifies the signed-in account in the config and is
     * the key for StubPlayStore.salesTo.
     */
    private val account: String?
        get() = (purchases.config.value as? GooglePlayConfigState.Enabled)?.config?.obfuscatedAccountId

    /** A fresh account, signed in, with its own Play config loaded and no purchase under way. */
    private fun signUp() = runBlocking {
        // The old account's id is kept so the wait below cannot accept the previous account's
        // Enabled config that is still in the flow.
        val previous = account
        // BeforeEach runs after an earlier test may have left a session open, so it is closed
        // before a new account is created.
        if (graph.authRepository.isLoggedIn.value) graph.authRepository.logout()
        graph.authRepository.completeAccountCreation(graph.authRepository.createAccountNumberAccount().getOrThrow()).getOrThrow()
        withTimeout(10_000) {
            // Both waits share one 10 s limit; the config must be Enabled and carry a different
            // account id before the purchase state is checked.
            purchases.config.first { it is GooglePlayConfigState.Enabled && account != previous }
            billing.purchaseState.first { it == PurchaseState.Idle }
        }
    }

    /**
     * Waits up to 20 s for the first PurchaseState that satisfies done and returns it, so callers
     * can assert on the exact value.
     */
    private suspend fun awaitPhase(done: (PurchaseState) -> Boolean): PurchaseState =
        withTimeout(20_000) { billing.purchaseState.first(done) }

    @BeforeEach
    fun fresh() {
        signUp()
    }

    @Test
    fun `a Play purchase with the unpaid store ends pending and grants nothing`() = runBlocking {
        // The catalog must reach Ready, and its offers must list the same base plans, in the same
        // order, as the backend's Play plans.
        val offers = withTimeout(5_000) { store.catalog.first { it is StoreCatalog.Ready } as StoreCatalog.Ready }.offers
        assertEquals(play.plans.map { it.basePlanId }, offers.map { it.basePlanId })

        store.purchase("monthly")
        // The sale is not paid, so the purchase fails with StorePurchasePending rather than
        // activating.
        assertEquals(PurchaseState.Failed(AppError.Billing.StorePurchasePending), awaitPhase { it is PurchaseState.Failed })
        // single() also asserts that this account made exactly one sale.
        val sale = StubPlayStore.salesTo(account!!).single()
        // The backend received the sale's token exactly once, during the purchase.
        assertEquals(listOf(sale.token), play.received.filter { it == sale.token })
        assertEquals(StoreNotice.PURCHASE_PENDING, store.notice.value)
        // Passes for both false and null, so it only rules out an active premium.
        assertTrue(billing.premiumActive.value != true)
        // A restore hands the sale on again; the backend grants nothing, so there is nothing restored.
        store.restorePurchases()
        // Waits for the restore to leave Restoring, then expects NothingToRestore.
        assertEquals(StoreRestoreState.NothingToRestore, withTimeout(10_000) { store.restoreState.first { it != StoreRestoreState.Restoring } })
    }

    @Test
    fun `a sale turned paid is verified by the backend and activates the store purchase`() = runBlocking {
        store.purchase("yearly")
        awaitPhase { it is PurchaseState.Failed }
        val sale = StubPlayStore.salesTo(account!!).single()
        // Play took the money: set by the test alone.
        sale.paid = true

        store.restorePurchases()
        assertEquals(PurchaseState.Activated, awaitPhase { it == PurchaseState.Activated })
        // Two deliveries of the token: one from the purchase and one from the restore.
        assertEquals(2, play.received.count { it == sale.token })
        // Activation alone is not enough; the restore must also finish as Restored, with the
        // pending notice cleared.
        withTimeout(5_000) { store.restoreState.first { it == StoreRestoreState.Restored } }
        assertNull(store.notice.value)
    }

    // Last: the held token stays queued for the rest of the class.
    @Test
    @Order(Int.MAX_VALUE)
    fun `a purchase of another account is held with the other-account notice`(): Unit = runBlocking {
        store.purchase("monthly")
        awaitPhase { it is PurchaseState.Failed }
        val token = StubPlayStore.salesTo(account!!).single().token

        signUp()
        // The token belongs to the account signed up before signUp ran again, so this report
        // reaches a different account.
        purchases.onOwnedPurchaseFound(token, null)
        assertEquals(StoreNotice.OTHER_ACCOUNT, store.notice.value)
        // The first count comes from the original purchase and the second from this report.
        assertEquals(2, play.received.count { it == token })
        // The held token shows up as an unconfirmed purchase.
        withTimeout(5_000) { purchases.hasUnconfirmedPurchase.first { it } }
    }

    @Test
    fun `a token Play never issued is refused and not kept`() = runBlocking {
        // No StubPlayStore sale was ever made with this token.
        val token = "play_not_sold_here"
        purchases.onOwnedPurchaseFound(token, null)
        assertTrue(token in play.received)
        // A new PlayPurchaseTokenStore reads the secure store directly, which shows the refused
        // token was never queued.
        assertTrue(PlayPurchaseTokenStore(graph.secureStore).readPending().none { it.token == token })
        assertNull(store.notice.value)
    }

    @Test
    fun `signed out, no store attempt begins`() = runBlocking {
        graph.authRepository.logout()
        // Once signed out, beginAttempt returns null and no attempt starts.
        assertNull(purchases.beginAttempt())
    }
}
