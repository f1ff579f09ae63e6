package com.brivofen.data.billing

import kotlinx.serialization.Serializable

/**
 * What the reminder dialog has already shown for the billing period that ends at
 * [periodEndEpochSeconds].
 *
 * [lastShownThreshold] is the `days_remaining` value last prompted about.
 * [SubscriptionReminderPolicy.dueThreshold] fires again only once the count drops below it.
 */
@Serializable
data class SubscriptionReminderRecord(
    val periodEndEpochSeconds: Long = 0L,
    val lastShownThreshold: Int = 0,
)
