package com.brivofen.billing

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.subscription.Tier
import com.brivofen.data.whitelist.WhitelistQuotaSource
import com.brivofen.stubs.backend.ServerRoutes
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class EntitlementSessionAnswerTest : AccountsTestBase() {
    @Test
    fun `an agreeing answer soon after sign-in re-reads nothing, a premium answer against a free ticket walks the working set`() = runBlocking<Unit> {
        val auth = graph.authRepository
        auth.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        withTimeout(10_000) {
            graph.workingSetRepository.ticket.first { it != null }
            graph.whitelistQuotaRepository.state.first { it?.source == WhitelistQuotaSource.ANSWER }
        }
        val quotaReads = backend.area<WhitelistRoutes>().quotaReads
        val reads = quotaReads.get()

        // The sign-in anchored the spacing clock, so a foreground entry now is not due.
        graph.entitlementRefresh.onSessionAnswer(Tier.Free, foregroundEntry = true)
        delay(500)
        assertEquals(reads, quotaReads.get())

        backend.area<ServerRoutes>().premiumAccounts += auth.ownerUserId.value!!
        graph.entitlementRefresh.onSessionAnswer(Tier.Premium, foregroundEntry = false)
        withTimeout(10_000) { graph.workingSetRepository.ticket.first { it?.isPremium == true } }
    }
}
