package com.brivofen.data.referral

/**
 * A referral reward: the plan and its period, with the bonus days for each side.
 */
data class ReferralReward(
    val planId: String,
    val planName: String,
    val periodDays: Int,
    /** The referrer's bonus days. */
    val referrerDays: Int,
    /** The referee's bonus days. */
    val refereeDays: Int,
)
