package com.brivofen.data.subscription

import kotlin.time.TimeSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Combined answer to whether this device is entitled to Premium.
 */
interface SubscriptionSource {
    /** The merged subscription tier. */
    val tier: StateFlow<Tier>

    /** Whether the tier is known, from auth or from a billing answer. */
    val tierConfirmed: StateFlow<Boolean>

    /**
     * Monotonic mark of when auth or billing started answering Premium, or
     * null while neither does.
     */
    val premiumConfirmedSince: StateFlow<TimeSource.Monotonic.ValueTimeMark?>
}
