/*
 * Checks what outlives a restart once the backend is gone. A first AppGraph signs up, claims the
 * free allowance and starts a WATA pack checkout, returning the quota state and the payment URL. A
 * second AppGraph on the same data directory must republish that exact quota and bring the pending
 * pack back in Processing with the same URL. Logging out then clears both in memory, removes both
 * preference keys and leaves no payment to return to.
 */
package com.brivofen.whitelist

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.whitelist.WhitelistPackAttempt
import com.brivofen.data.whitelist.WhitelistFreeClaimResult
import com.brivofen.data.whitelist.WhitelistQuotaSource
import com.brivofen.stubs.backend.StubBackend
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class WhitelistRestartTest {
    @Test
    fun `the cached quota and the pending pack outlive a restart without the backend, and signing out wipes both`() = runBlocking {
        // No TLS port; the one plain base URL serves as the API, web and directory-mirror address
        // below.
        val backend = StubBackend(tlsPort = null)
        // Both AppGraph runs share this temporary data directory, so the second one reads what the
        // first one stored.
        val settings = StartSettings(
            dataHome = Files.createTempDirectory("whitelist").toString(), apiBaseUrl = backend.baseUrl,
            webBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = "",
        )
        // backend.use closes the stub once the first graph is done, so the second run has nothing
        // to reach.
        val (read, url) = backend.use {
            AppGraph(settings).start().use { graph ->
                graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
                val quota = graph.whitelistQuotaRepository
                withTimeout(10_000) { quota.state.first { it?.source == WhitelistQuotaSource.ANSWER } }
                assertEquals(WhitelistFreeClaimResult.Claimed, graph.whitelistFreeClaims.claim())
                val pack = assertNotNull(withTimeout(10_000) { graph.whitelistPacks.catalog.state.first { it != null } }).packs.first()
                // The quota after the claim, paired with the checkout's payment URL, is what the
                // restarted program must reproduce.
                quota.state.value to graph.whitelistPacks.purchases.checkout(pack, null, PaymentOption.WATA).getOrThrow().paymentUrl
            }
        }
        // The backend is gone: the quota comes from the snapshot, the pack from its stored record.
        AppGraph(settings).start().use { graph ->
            val quota = graph.whitelistQuotaRepository
            // The restored quota must equal the state before the restart as a whole, source
            // included.
            assertEquals(assertNotNull(read), withTimeout(10_000) { quota.state.first { it != null } })
            val attempt = withTimeout(20_000) { graph.whitelistPacks.purchases.attempt.first { it.phase == PurchaseState.Processing } }
            assertEquals(url, attempt.paymentUrl)

            graph.authRepository.logout()
            // Checks every 50 ms, for up to ten seconds, until the quota is null and the attempt
            // is back to IDLE.
            withTimeout(10_000) { while (quota.state.value != null || graph.whitelistPacks.purchases.attempt.value != WhitelistPackAttempt.IDLE) delay(50) }
            // The preference keys holding the pending pack record and the quota snapshot; both
            // must disappear.
            val keys = listOf("billing_pending_whitelist_pack_v1", "whitelist_quota_v2")
            withTimeout(10_000) { while (keys.any { graph.preferences.getString(it) != null }) delay(50) }
            // With the record gone, returnToPayment offers nothing.
            assertNull(graph.whitelistPacks.purchases.returnToPayment())
        }
    }
}
