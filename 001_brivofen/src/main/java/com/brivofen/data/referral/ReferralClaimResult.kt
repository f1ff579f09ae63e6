/*
 * Models the three outcomes of a referral claim as a sealed interface, so an exhaustive `when` on
 * a result must handle each outcome.
 */
package com.brivofen.data.referral

/**
 * Result of a claim attempt.
 */
sealed interface ReferralClaimResult {
    data class Applied(
        val newlyAttributed: Boolean,
        val bonusByPlan: List<ReferralPlanBonus>,
    ) : ReferralClaimResult

    data class Refused(
        val reason: ReferralRefusal,
    ) : ReferralClaimResult

    data class RetryLater(
        val reason: ReferralRetryReason,
        val retryAfterSeconds: Long?,
    ) : ReferralClaimResult
}
