/*
 * Checks that entitlementRefresh.rereadAll picks up a payment and a trial made outside the app.
 * After sign-up it waits for the first working-set ticket, a first whitelist quota read and an
 * eligible trial. It then marks an invoice paid and starts a trial directly on the backend.
 * rereadAll must get an answer from every source and update the working set, and afterwards a
 * premium server is unlocked while the tier, trial state and quota reads change.
 */
package com.brivofen.billing

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.TrialApi
import com.brivofen.data.trial.TrialStartRequest
import com.brivofen.data.trial.TrialStatus
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.stubs.backend.BillingRoutes
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class EntitlementRereadTest : AccountsTestBase() {
    @Test
    fun `rereadAll after a sign-in re-reads the working set, profile, subscription, catalogue, whitelist and trial`() = runBlocking {
        val auth = graph.authRepository
        auth.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        val id = auth.ownerUserId.value!!
        // A counter on the whitelist routes for quota reads; polling it shows when a read has
        // happened.
        val quotaReads = backend.area<WhitelistRoutes>().quotaReads
        // Lets the start-up reads finish, so the changes checked later can only come from
        // rereadAll.
        withTimeout(10_000) {
            graph.workingSetRepository.ticket.first { it != null }
            while (quotaReads.get() == 0) delay(20)
            graph.trialRepository.state.first { it.eligible }
        }
        assertFalse(graph.workingSetRepository.ticket.value!!.isPremium)

        // Only test code marks the account paid on the stand-in, and starts its trial there.
        val invoice = graph.billingRepository.checkout(graph.billingRepository.getPlans().getOrThrow().first().id, null, PaymentOption.WATA)
            .getOrThrow().invoiceId
        backend.area<BillingRoutes>().markPaid(invoice)
        // Starts the trial through the API with the graph's authenticated client, so the trial
        // repository does not see the start.
        TrialApi(graph.authenticatedClient, backend.baseUrl).start(TrialStartRequest())
        // The count before the reread, which the wait below needs to grow past.
        val reads = quotaReads.get()

        val reread = graph.entitlementRefresh.rereadAll()
        // An empty unanswered list means every source replied.
        assertEquals(emptyList(), reread.unanswered)
        assertIs<WorkingSetRefresh.Updated>(reread.workingSet)
        assertTrue(graph.workingSetRepository.ticket.value!!.isPremium)
        assertEquals(true, graph.billingRepository.premiumActive.value)
        // With premium active, the cached "us-nyc-1" server is no longer locked.
        assertFalse(graph.serverRepository.cachedServers().single { it.id == "us-nyc-1" }.locked)
        withTimeout(10_000) {
            graph.subscriptionSource.tier.first { it == Tier.Premium }
            graph.trialRepository.state.first { it.record?.status == TrialStatus.ACTIVE }
            while (quotaReads.get() == reads) delay(20)
        }
        // The profile was re-read too, and now answers the paid tier.
        assertEquals(Tier.Premium, auth.tier.value)
    }
}
