package com.brivofen.data.billing

import kotlin.time.TimeSource

/** Cached subscription status with the time it was fetched. */
data class SubscriptionSnapshot(
    val info: SubscriptionInfo,
    val fetchedAt: TimeSource.Monotonic.ValueTimeMark,
)
