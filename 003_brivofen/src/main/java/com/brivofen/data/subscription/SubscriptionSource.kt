package com.brivofen.data.subscription

import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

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

// One place for "have we confirmed this device is tierless": the tier check has
// answered and no premium tier has been confirmed since.
val SubscriptionSource.freeConfirmed: Boolean
    get() = tierConfirmed.value && premiumConfirmedSince.value == null

/**
 * This is the flow form of freeConfirmed and emits again whenever either source flow changes.
 */
fun SubscriptionSource.freeConfirmedFlow(): Flow<Boolean> =
    combine(tierConfirmed, premiumConfirmedSince) { confirmed, premiumSince ->
        confirmed && premiumSince == null
    }
