/*
 * Serializable record of one pending referral code, its source and receipt time, plus attempt
 * counters defaulting to zero.
 */
package com.brivofen.data.referral

import kotlinx.serialization.Serializable

@Serializable
data class PendingReferralClaim(
    val code: String = "",
    val source: String = "",
    val receivedAtEpochSeconds: Long = 0L,
    val attempts: Int = 0,
    val nextAttemptAtEpochSeconds: Long = 0L,
)
