package com.brivofen.billing

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.stubs.backend.BillingRoutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PaymentActivationTest : AccountsTestBase() {
    @Test
    fun `a payment that lands while the page-closed poll runs activates once`() = runBlocking {
        val billing = graph.billingRepository
        graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        val plan = billing.getPlans().getOrThrow().first()
        val outcome = billing.checkout(plan.id, null, PaymentOption.WATA).getOrThrow()
        billing.onPaymentPageClosed()
        // Only the test can pay: the stand-in's payment page takes no payment.
        backend.area<BillingRoutes>().markPaid(outcome.invoiceId)

        withTimeout(15_000) { billing.purchaseState.first { it == PurchaseState.Activated } }
        assertEquals(true, billing.premiumActive.value)
        assertNull(billing.pendingPaymentUrl())
        assertTrue(billing.consumeActivationNotice())
        assertFalse(billing.consumeActivationNotice())
        // The paid invoice alone unlocks the paid server's config and the premium ticket.
        assertTrue(graph.serverRepository.getServerConfig("us-nyc-1", "xray").isSuccess)
        graph.workingSetRepository.refresh(force = true)
        assertTrue(graph.workingSetRepository.ticket.value!!.isPremium)
    }
}
