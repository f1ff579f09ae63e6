/*
 * Pairs an incoming referral code with its claim source.
 */
package com.brivofen.data.referral

data class ReferralIncomingCode(
    val code: String,
    val source: ReferralClaimSource,
)
