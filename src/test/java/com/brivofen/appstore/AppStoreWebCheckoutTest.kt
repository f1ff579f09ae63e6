/*
 * Tests the web checkout offered beside the App Store. Setup sets a Moscow time zone, signs in a
 * new account and waits for a non-null offer. A test starts checkout with a callback that records
 * the page URL instead of opening a browser. onReturn then moves the subscription phase to
 * Checking, which falls back to Idle when nothing is paid and reaches Activated once the backend
 * marks the website's invoice paid.
 */
package com.brivofen.appstore

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.appstore.AppStoreWebCheckoutPhase
import com.brivofen.data.billing.appstore.AppStoreWebCheckoutReason
import com.brivofen.data.billing.appstore.WebCheckoutKind
import com.brivofen.stubs.backend.BillingRoutes
import com.brivofen.stubs.store.StubAppStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AppStoreWebCheckoutTest : AccountsTestBase() {
    private val checkout = graph.appStoreWebCheckout
    private val billing = graph.billingRepository
    /**
     * The subscription phase flow is taken once and shared by both tests, so each test first waits
     * for the phase it expects.
     */
    private val phase = checkout.phaseOf(WebCheckoutKind.SUBSCRIPTION)
    /**
     * A thread-safe list, cleared in setup, so each test sees only the URLs it opened.
     */
    private val opened = CopyOnWriteArrayList<String>()

    /**
     * The timeout is in seconds, 20 by default; the unpaid test passes a longer one to outlast the
     * confirmation budget.
     */
    private suspend fun <T> Flow<T>.await(seconds: Long = 20, done: (T) -> Boolean): T = withTimeout(seconds * 1000) { first(done) }

    /** A fresh account from a Moscow time zone, where web checkout is offered beside the App Store. */
    @BeforeEach
    fun signUp() = runBlocking {
        StubAppStore.timeZone = "Europe/Moscow"
        opened.clear()
        if (graph.authRepository.isLoggedIn.value) graph.authRepository.logout()
        graph.authRepository.completeAccountCreation(graph.authRepository.createAccountNumberAccount().getOrThrow()).getOrThrow()
        checkout.offer.await { it != null }
        Unit
    }

    /** Opens the offer's page on the website, as the screen's link does. */
    private suspend fun openPage(): Boolean {
        opened += graph.settings.webBaseUrl.trimEnd('/') + checkout.offer.value!!.path
        // Returning true reports the page as opened; both tests assert that start passes it on as
        // true.
        return true
    }

    @Test
    fun `web checkout opens its link and the poll after the return ends unpaid`() = runBlocking {
        // TIMEZONE follows from the Moscow time zone set in setup.
        assertEquals(AppStoreWebCheckoutReason.TIMEZONE, checkout.offer.value!!.reason)
        assertEquals(PurchaseChannel.APP_STORE_AND_WEBSITE, graph.appStoreChannelGate.purchaseChannel.await { it == PurchaseChannel.APP_STORE_AND_WEBSITE })

        // This test calls prepare before start; the second test calls start without it.
        checkout.prepare(WebCheckoutKind.SUBSCRIPTION)
        assertTrue(checkout.start(WebCheckoutKind.SUBSCRIPTION) { openPage() })
        assertEquals(listOf(backend.baseUrl + "plans"), opened)

        checkout.onReturn()
        phase.await { it == AppStoreWebCheckoutPhase.Checking }
        // Nothing was paid: the 90-second confirmation budget runs out and the phase drops back.
        phase.await(120) { it == AppStoreWebCheckoutPhase.Idle }
        assertTrue(billing.premiumActive.value != true)
    }

    @Test
    fun `a payment made on the website while the app checks activates the web checkout`() = runBlocking {
        assertTrue(checkout.start(WebCheckoutKind.SUBSCRIPTION) { openPage() })
        checkout.onReturn()
        phase.await { it == AppStoreWebCheckoutPhase.Checking }

        // The website sells a plan to this account, and the provider reports it paid (test code only).
        val token = graph.tokenManager.getAccessTokenSync()!!
        val answer = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(backend.baseUrl + "api/v1/billing/checkout"))
                .header("Authorization", "Bearer $token").header("Idempotency-Key", UUID.randomUUID().toString())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("""{"plan_id":"premium_30"}""")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(201, answer.statusCode())
        // Takes invoice_id from the JSON body with a regex; the !! fails the test if the field is
        // missing.
        val invoice = Regex(""""invoice_id":"([^"]+)"""").find(answer.body())!!.groupValues[1]
        backend.area<BillingRoutes>().markPaid(invoice)

        phase.await { it == AppStoreWebCheckoutPhase.Activated }
        assertEquals(true, billing.premiumActive.value)
        // Consuming the activation resets the phase to Idle, as the next line checks.
        checkout.consumeActivation(WebCheckoutKind.SUBSCRIPTION)
        assertEquals(AppStoreWebCheckoutPhase.Idle, phase.value)
    }
}
