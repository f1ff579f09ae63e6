/*
 * Bundles eligibility, the loaded program, a refresh flag and any load error into one value.
 */
package com.brivofen.data.referral

data class ReferralState(
    val eligible: Boolean,
    val program: ReferralProgram?,
    val refreshing: Boolean,
    val error: ReferralLoadError?,
)
