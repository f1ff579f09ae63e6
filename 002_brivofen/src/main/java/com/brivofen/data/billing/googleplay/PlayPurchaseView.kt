package com.brivofen.data.billing.googleplay

import com.brivofen.data.billing.StoreSubscriptionState
import kotlin.time.Instant

/** A Play purchase as the app sees it. */
internal data class PlayPurchaseView(
    val state: StoreSubscriptionState,
    val entitled: Boolean,
    val autoRenew: Boolean,
    val expiresAt: Instant?,
    val planName: String,
    val basePlanId: String,
    val acknowledged: Boolean,
) {
    /**
     * The payment is in Play but hasn't been confirmed: Play reports it pending and it grants no
     * entitlement yet.
     */
    val isPendingInPlay: Boolean
        get() = !entitled && state == StoreSubscriptionState.PENDING
}
