package com.brivofen.data.referral

/**
 * One plan's bonus days as the wire reports them, keyed by plan id and name; built from
 * [ReferralPlanBonusDto].
 */
data class ReferralPlanBonus(
    val planId: String,
    val planName: String,
    val days: Int,
)
