package com.brivofen.billing

import com.brivofen.auth.AccountsTestBase
import com.brivofen.core.error.AppError
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.stubs.backend.BillingRoutes
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class WebCheckoutTest : AccountsTestBase() {
    private val billing = graph.billingRepository
    private val stand = backend.area<BillingRoutes>()
    private val plan = runBlocking {
        graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        billing.getPlans().getOrThrow().first()
    }

    @Test
    fun `a checkout answers a payment page, the follow-up poll stays unpaid and the purchase is abandoned`() = runBlocking {
        val outcome = billing.checkout(plan.id, "buyer@mail.test", PaymentOption.SBP).getOrThrow()
        assertTrue(outcome.paymentUrl.startsWith(backend.baseUrl + "pay/"))
        assertEquals(PurchaseState.AwaitingPayment(outcome.paymentUrl), billing.purchaseState.value)
        assertEquals(outcome.paymentUrl, billing.pendingPaymentUrl())

        billing.onPaymentPageClosed()
        assertSame(PurchaseState.Polling, billing.purchaseState.value)
        // Two subscription reads of the poll, both unpaid.
        withTimeout(15_000) { billing.subscription.drop(1).take(2).toList() }
        assertSame(PurchaseState.Polling, billing.purchaseState.value)
        assertEquals(false, billing.premiumActive.value)

        billing.abandonPendingPurchase()
        assertSame(PurchaseState.Idle, billing.purchaseState.value)
        assertNull(billing.pendingPaymentUrl())
    }

    @Test
    fun `a refused payment method is hidden afterwards`() = runBlocking {
        val refused = billing.checkout(plan.id, null, PaymentOption.CRYPTO)
        assertSame(AppError.Billing.PaymentMethodUnavailable, refused.exceptionOrNull())
        assertEquals(PurchaseState.Failed(AppError.Billing.PaymentMethodUnavailable), billing.purchaseState.value)
        assertTrue(PaymentOption.CRYPTO in billing.unavailablePaymentOptions.value)
    }

    @Test
    fun `a provider outage hides its options and reroutes SBP to WATA`() = runBlocking {
        val platega = stand.rails.remove("platega")!!
        try {
            val outcome = billing.checkout(plan.id, null, PaymentOption.SBP).getOrThrow()
            assertTrue(setOf(PaymentOption.SBP, PaymentOption.CRYPTO).all { it in billing.unavailablePaymentOptions.value })
            assertEquals(outcome.paymentUrl, billing.pendingPaymentUrl())
        } finally {
            stand.rails["platega"] = platega
        }
    }

    @Test
    fun `the same purchase is resent with its key, another option starts a new invoice`() = runBlocking {
        val first = billing.checkout(plan.id, " Buyer@mail.test ", PaymentOption.WATA).getOrThrow()
        val again = billing.checkout(plan.id, "Buyer@mail.test", PaymentOption.WATA).getOrThrow()
        assertEquals(first.invoiceId, again.invoiceId)
        assertEquals(false, again.newInvoice)
        assertNotEquals(first.invoiceId, billing.checkout(plan.id, "Buyer@mail.test", PaymentOption.SBP).getOrThrow().invoiceId)
    }
}
