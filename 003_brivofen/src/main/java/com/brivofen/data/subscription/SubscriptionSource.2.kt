/*
 * Derives a "free confirmed" answer from the two subscription values, as a current snapshot and as
 * a live flow.
 */
package com.brivofen.data.subscription

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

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
