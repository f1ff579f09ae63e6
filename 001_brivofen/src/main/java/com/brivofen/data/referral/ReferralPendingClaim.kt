/*
 * Passes a pending referral claim unchanged to the repository's claim, using the same code and
 * source.
 */
package com.brivofen.data.referral

internal suspend fun ReferralRepository.pendingClaim(code: String, source: ReferralClaimSource): ReferralClaimResult = claim(code, source)
