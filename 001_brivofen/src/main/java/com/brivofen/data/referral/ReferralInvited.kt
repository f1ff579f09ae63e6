/*
 * Referral state with claim, attribution and bonus flags plus granted bonus days.
 */
package com.brivofen.data.referral

data class ReferralInvited(
    val canClaim: Boolean,
    val attributed: Boolean,
    val bonusAvailable: Boolean,
    val bonusGrantedDays: Int,
)
