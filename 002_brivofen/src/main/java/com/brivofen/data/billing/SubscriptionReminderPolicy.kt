package com.brivofen.data.billing

/**
 * Decides when a premium user is "almost out of premium" and deserves a local reminder, based on
 * the remaining-days count ([BillingSubscription.daysRemaining]) of the subscription.
 */
object SubscriptionReminderPolicy {

    /**
     * The action-required window (in days).
     */
    private const val MIN_DAYS_REMAINING: Int = 1
    private const val MAX_DAYS_REMAINING: Int = 3

    /**
     * Returns the threshold to remind about right now, or null to stay silent. Remindable means:
     * premium is in force, the subscription isn't a trial or store-billed, it won't auto-renew,
     * and it's inside the 1–3 day window.
     *
     * A null [lastShownThreshold] means "never shown this period".
     */
    fun dueThreshold(subscription: BillingSubscription?, lastShownThreshold: Int?): Int? {
        if (subscription == null || !subscription.isPremiumActive) return null
        if (subscription.origin == SubscriptionOrigin.TRIAL) return null
        // Store-billed subscriptions are not reminded about here.
        if (subscription.store != null) return null
        // A pending cancellation counts as expiring even while autoRenew is still true.
        val effectivelyExpiring = !subscription.autoRenew || subscription.cancelAtPeriodEnd
        if (!effectivelyExpiring) return null

        val days = subscription.daysRemaining
        // Both ends are inclusive, and zero days left gets no reminder.
        if (days !in MIN_DAYS_REMAINING..MAX_DAYS_REMAINING) return null
        // Only a smaller count than the last one shown fires: after showing 3, days 3 stays silent
        // and days 2 fires.
        if (lastShownThreshold != null && days >= lastShownThreshold) return null
        return days
    }
}
