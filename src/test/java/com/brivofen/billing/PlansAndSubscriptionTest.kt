package com.brivofen.billing

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionReminderPolicy
import com.brivofen.stubs.backend.BillingRoutes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class PlansAndSubscriptionTest : AccountsTestBase() {
    private val billing = graph.billingRepository

    init {
        runBlocking { graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() } }
    }

    @Test
    fun `the plans are listed with their prices, the free tier left out`() = runBlocking {
        val plans = billing.getPlans().getOrThrow()
        val paid = backend.area<BillingRoutes>().plans.filter { it.amountMinor > 0 }
        assertEquals(paid.map { it.id to it.amountMinor }, plans.map { it.id to it.price.amountMinor })
        assertEquals(BillingPrice("RUB", 29900, "299.00"), plans.first().price)
    }

    @Test
    fun `the subscription reads as unpaid, premium stays off and no reminder is due`() = runBlocking {
        val info = billing.getSubscription().getOrThrow()
        assertNull(info.subscription)
        assertEquals(false, billing.premiumActive.value)
        assertSame(info, billing.subscription.value?.info)
        assertNull(SubscriptionReminderPolicy.dueThreshold(info.subscription, null))
    }

    @Test
    fun `an expiring subscription reminds once per day threshold, a renewing one never`() = runBlocking {
        val store = graph.subscriptionReminderStore
        val expiring = BillingSubscription(
            status = "active", statusLabel = "", planName = "Premium", purchaseDateEpochSeconds = 1,
            currentPeriodEndEpochSeconds = 5_000, premiumUntilEpochSeconds = 5_000, daysRemaining = 3, periodDays = 30,
            isPremiumActive = true, autoRenew = false, cancelAtPeriodEnd = false, price = BillingPrice("RUB", 29900),
            gracePeriodEndsAtEpochSeconds = 0,
        )
        assertEquals(3, SubscriptionReminderPolicy.dueThreshold(expiring, store.lastShownThreshold(5_000)))
        store.markShown(5_000, 3)
        assertNull(SubscriptionReminderPolicy.dueThreshold(expiring, store.lastShownThreshold(5_000)))
        assertEquals(2, SubscriptionReminderPolicy.dueThreshold(expiring.copy(daysRemaining = 2), store.lastShownThreshold(5_000)))
        // A new period starts its thresholds afresh; a subscription that renews is never reminded about.
        assertEquals(3, SubscriptionReminderPolicy.dueThreshold(expiring, store.lastShownThreshold(9_000)))
        assertNull(SubscriptionReminderPolicy.dueThreshold(expiring.copy(autoRenew = true), null))
    }
}
