package com.brivofen.billing

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.stubs.backend.StubBackend
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals

class PendingPurchaseRestartTest {
    @Test
    fun `a pending purchase survives a restart as processing, and signing out drops it`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            val settings = StartSettings(
                dataHome = Files.createTempDirectory("billing").toString(), apiBaseUrl = backend.baseUrl,
                webBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = "",
            )
            val url = AppGraph(settings).start().use { graph ->
                graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
                val plan = graph.billingRepository.getPlans().getOrThrow().first()
                graph.billingRepository.checkout(plan.id, null, PaymentOption.WATA).getOrThrow().paymentUrl
            }
            AppGraph(settings).start().use { graph ->
                val billing = graph.billingRepository
                // The start resumes it: still unpaid and inside its resume window.
                withTimeout(10_000) { billing.purchaseState.first { it == PurchaseState.Processing } }
                assertEquals(url, billing.pendingPaymentUrl())

                graph.authRepository.logout()
                // The end of the session resets the account's billing state.
                withTimeout(10_000) { while (billing.pendingPaymentUrl() != null || billing.premiumActive.value != null) delay(50) }
                assertEquals(PurchaseState.Idle, billing.purchaseState.value)
            }
        }
    }
}
