package com.brivofen.data.subscription

import kotlinx.coroutines.flow.StateFlow

/**
 * Consumers can check tierConfirmed to tell a real Free from the startup default.
 */
interface SubscriptionSource {
    /**
     * The single effective tier, merged from the underlying signals
     * (see [RealSubscriptionSource]).
     */
    val tier: StateFlow<Tier>

    /**
     * Whether [tier]'s value came from an actual read (the auth read answered, or the billing
     * read returned a value) rather than the not-yet-known default.
     */
    val tierConfirmed: StateFlow<Boolean>
}
