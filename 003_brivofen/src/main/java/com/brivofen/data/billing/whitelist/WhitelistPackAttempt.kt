/*
 * Bundles the purchase phase of one whitelist pack attempt with its optional pack id and payment
 * URL; IDLE leaves both null.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.billing.PurchaseState

/**
 * What the sheet shows for the attempt as a whole.
 */
data class WhitelistPackAttempt(
    val phase: PurchaseState,
    /** The pack this attempt is for. */
    val packId: String? = null,
    /** The payment URL of this attempt, if any. */
    val paymentUrl: String? = null,
) {
    companion object {
        val IDLE = WhitelistPackAttempt(phase = PurchaseState.Idle)
    }
}
