/*
 * Holds referral counts and day totals, including a yearly day cap and what remains of it.
 */
package com.brivofen.data.referral

data class ReferralStats(
    val attributed: Int,
    val paid: Int,
    val daysTotal: Int,
    val daysThisYear: Int,
    val yearCap: Int,
    val yearCapRemaining: Int,
    val debtDays: Int,
)
