package com.brivofen.data.billing

/**
 * Decides when to show the "your subscription expires in N day(s)" reminder.
 *
 * Only a subscription that will actually expire qualifies: one that renews automatically
 * ([com.brivofen.data.billing.BillingSubscription.autoRenew] and not
 * [com.brivofen.data.billing.BillingSubscription.cancelAtPeriodEnd]) never shows it.
 * An expiring subscription shows it with 3, 2 or 1 days remaining.
 *
 * Repeats are suppressed through [lastShownThreshold]: the reminder fires again only
 * once `days_remaining` drops below the last value already shown.
 */
object SubscriptionReminderPolicy {
    /** Lower bound of the reminder window: 1 day left. */
    private const val MIN_DAYS_REMAINING: Int = 1

    /** Upper bound of the reminder window: 3 days left. */
    private const val MAX_DAYS_REMAINING: Int = 3

    /**
     * The `days_remaining` value to prompt with, or null when nothing should be shown:
     *  - null/inactive subscription, or one that will renew automatically → null
     *  - outside [MIN_DAYS_REMAINING]..[MAX_DAYS_REMAINING] → null
     *  - not below the last threshold already shown → null
     *  - otherwise → the current `days_remaining` (1, 2 or 3)
     */
    fun dueThreshold(
        subscription: BillingSubscription?,
        lastShownThreshold: Int?,
    ): Int? {
        // An inactive subscription never gets a reminder, whatever daysRemaining holds.
        if (subscription == null || !subscription.isPremiumActive()) return null
        // Renews automatically → nothing to remind about.
        if (subscription.autoRenew && !subscription.cancelAtPeriodEnd) return null

        val daysRemaining = subscription.daysRemaining
        val inWindow = daysRemaining in MIN_DAYS_REMAINING..MAX_DAYS_REMAINING
        // Strict less-than: with 2 already shown, 2 days left yields nothing and 1 day left fires.
        // A value of 1 or lower suppresses every reminder.
        val freshThreshold = lastShownThreshold == null || daysRemaining < lastShownThreshold
        return daysRemaining.takeIf { inWindow && freshThreshold }
    }
}
