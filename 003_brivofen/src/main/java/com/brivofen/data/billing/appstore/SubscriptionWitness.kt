/*
 * Turns the billing repository's subscription into a WebPurchaseWitness, so a web-redeemed grant
 * can be detected. prepare and baseline both use freshSubscription, so a snapshot older than
 * BASELINE_MAX_AGE is never used. baseline records what the subscription looked like before
 * checkout. awaitArrival then hands pollUntil two ways to wait: a one-off read and a watch on the
 * subscription flow. It finishes once attempt.activatedBy accepts a subscription.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.SubscriptionSnapshot
import kotlinx.coroutines.flow.first

/**
 * The billing repository's subscription as the witness a web-redeemed grant is observed through.
 *
 * While waiting, the subscription is read through {@link BillingRepository#readSubscriptionOnce}
 * and the {@code subscription} StateFlow is only observed.
 */
internal class SubscriptionWitness(
    private val billingRepository: BillingRepository,
) : WebPurchaseWitness<WebCheckoutAttempt> {
    /**
     * Load the subscription unless a fresh one is held, so the {@link #baseline} captured afterwards
     * has something to compare against.
     */
    override suspend fun prepare() {
        // The fetched result is dropped here; baseline reads the subscription again itself.
        if (freshSubscription() == null) billingRepository.getSubscription()
    }

    override suspend fun baseline(): WebCheckoutAttempt? {
        // A held fresh snapshot avoids a second fetch. If the fetch fails or has no info,
        // getOrNull yields null and no attempt is built.
        val info = freshSubscription()?.info ?: billingRepository.getSubscription().getOrNull()
            ?: return null
        // A null subscription means no plan. The baseline is then premiumUntilSeconds 0 and
        // wasPremium false.
        val subscription = info.subscription
        // The time stamp is the moment of capture, not when the snapshot was fetched.
        return WebCheckoutAttempt(
            startedAtEpochSeconds = appStoreNowEpochSeconds(),
            premiumUntilEpochSeconds = subscription?.premiumUntilEpochSeconds ?: 0L,
            premiumActive = subscription?.isPremiumActive ?: false,
        )
    }

    /** Held subscription is only as recent as the app's last fetch — another check is owed. */
    override suspend fun awaitArrival(attempt: WebCheckoutAttempt): Boolean = pollUntil(
        tick = { billingRepository.readSubscriptionOnce() },
        arrived = {
            billingRepository.subscription.first { snapshot ->
                attempt.activatedBy(snapshot?.info?.subscription)
            }
        },
    )

    /** A snapshot younger than {@link BASELINE_MAX_AGE}, else none — loading one is then owed. */
    private fun freshSubscription(): SubscriptionSnapshot? =
        billingRepository.subscription.value.takeIf { it != null && it.fetchedAt.elapsedNow() < BASELINE_MAX_AGE }
}
