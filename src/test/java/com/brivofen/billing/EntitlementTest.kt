package com.brivofen.billing

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.subscription.RealSubscriptionSource
import com.brivofen.data.subscription.Tier
import com.brivofen.data.subscription.freeConfirmed
import com.brivofen.data.workingset.EntitlementTicket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EntitlementTest : AccountsTestBase() {
    private val source = graph.subscriptionSource

    init {
        runBlocking { graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() } }
    }

    @Test
    fun `the profile and subscription re-read leave the tier free and confirmed`() = runBlocking {
        graph.authRepository.getUserProfile().getOrThrow()
        graph.billingRepository.getSubscription().getOrThrow()
        withTimeout(5_000) { source.tierConfirmed.first { it } }
        assertEquals(Tier.Free, source.tier.value)
        assertTrue(source.freeConfirmed)
    }

    @Test
    fun `a premium working-set ticket counts only until it expires`() = runBlocking<Unit> {
        val now = System.currentTimeMillis() / 1000
        val ticket = MutableStateFlow<EntitlementTicket?>(null)
        val source = RealSubscriptionSource(graph.authRepository, graph.billingRepository, ticket, graph.appScope)
        ticket.value = EntitlementTicket(expiresAtEpochSeconds = now - 60, isPremium = true)
        assertEquals(Tier.Free, withTimeout(5_000) { source.tier.first { true } })
        ticket.value = EntitlementTicket(expiresAtEpochSeconds = now + 3_600, isPremium = true)
        withTimeout(5_000) { source.tier.first { it == Tier.Premium } }
        ticket.value = null
        withTimeout(5_000) { source.tier.first { it == Tier.Free } }
    }
}
