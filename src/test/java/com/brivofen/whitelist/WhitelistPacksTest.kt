/*
 * Exercises whitelist pack purchases against the stub backend, with a fresh account-number sign-in
 * made in init. The published catalogue matches the stub's pack list. A WATA checkout returns a
 * URL on the stub's whitelist payment page and leaves the attempt awaiting payment. Closing the
 * page moves the attempt to polling, and it stays there through two further purchase reads, with
 * no pack balance. A repeated checkout of the same pack and option gets the same invoice back,
 * marked as not new.
 */
package com.brivofen.whitelist

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.whitelist.PaymentPageEvent
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class WhitelistPacksTest : AccountsTestBase() {
    private val routes = backend.area<WhitelistRoutes>()
    private val packs = graph.whitelistPacks

    /**
     * JUnit Jupiter makes a new instance for each test method by default, so every test here
     * starts with its own signed-in account.
     */
    init {
        runBlocking { graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() } }
    }

    /**
     * Waits up to ten seconds for the first non-null catalogue and takes its first pack.
     */
    private suspend fun firstPack() = assertNotNull(withTimeout(10_000) { packs.catalog.state.first { it != null } }).packs.first()

    @Test
    fun `the pack catalogue lists, a checkout links to an unpaid invoice, and the poll leaves it unpaid`() = runBlocking {
        val catalogue = assertNotNull(withTimeout(10_000) { packs.catalog.state.first { it != null } })
        assertTrue(catalogue.offered)
        assertEquals(routes.packs.map { it.id }, catalogue.packs.map { it.id })

        val outcome = packs.purchases.checkout(catalogue.packs.first(), null, PaymentOption.WATA).getOrThrow()
        assertFalse(outcome.activatedImmediately)
        assertTrue(outcome.paymentUrl.startsWith(backend.baseUrl + "pay/whitelist/"))
        assertEquals(PurchaseState.AwaitingPayment(outcome.paymentUrl), packs.purchases.attempt.value.phase)
        // The payment page takes no payment.
        assertTrue(URI(outcome.paymentUrl).toURL().readText().contains("\"pending\""))

        // Purchase reads are counted before the page closes, so the wait below counts only polls
        // made after CLOSED.
        val reads = routes.purchaseReads.get()
        packs.purchases.onPaymentPage(PaymentPageEvent.CLOSED)
        assertEquals(PurchaseState.Polling, packs.purchases.attempt.value.phase)
        // Checks the stub's counter every 100 ms until at least two more reads have reached it,
        // giving up after twenty seconds.
        withTimeout(20_000) { while (routes.purchaseReads.get() < reads + 2) delay(100) }
        assertEquals(PurchaseState.Polling, packs.purchases.attempt.value.phase)
        // A forced quota read still reports zero pack bytes, because the invoice was never paid.
        assertEquals(0L, graph.whitelistQuotaRepository.refresh()?.packBalanceBytes)
    }

    @Test
    fun `a repeated checkout of the same pack and option reuses the stored invoice`() = runBlocking {
        val pack = firstPack()
        val first = packs.purchases.checkout(pack, null, PaymentOption.WATA).getOrThrow()
        val again = packs.purchases.checkout(pack, null, PaymentOption.WATA).getOrThrow()
        assertEquals(first.invoiceId, again.invoiceId)
        assertFalse(again.newInvoice)
    }
}
