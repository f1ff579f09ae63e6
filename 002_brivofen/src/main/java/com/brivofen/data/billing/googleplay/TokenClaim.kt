package com.brivofen.data.billing.googleplay

import kotlinx.coroutines.Deferred

/** The answer to a claim request. */
internal sealed interface TokenClaim {
    /**
     * A new check has begun for this request.
     */
    data object Started : TokenClaim

    /** Already in hand: the caller answers through this instead of starting again. */
    class Busy(val answer: Deferred<PurchaseAnswer?>) : TokenClaim

    /** No check is started for this request. */
    data object Skipped : TokenClaim
}
