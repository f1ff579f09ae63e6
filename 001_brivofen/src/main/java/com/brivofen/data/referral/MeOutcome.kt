package com.brivofen.data.referral

// Total outcome of the referral "me" read.
sealed interface MeOutcome {
    data class Answered(val me: ReferralMeDto) : MeOutcome
    /**
     * Absent carries no payload, unlike Answered and Failed.
     */
    data object Absent : MeOutcome
    /** Overload shed, with an optional retry-after delay in seconds. */
    data class Shed(val retryAfterSeconds: Long?) : MeOutcome
    data class Failed(val error: ReferralLoadError) : MeOutcome
}
