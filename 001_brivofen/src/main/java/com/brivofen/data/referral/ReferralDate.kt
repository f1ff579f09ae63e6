package com.brivofen.data.referral

/** A calendar day of the bonus history, as the wire's `YYYY-MM-DD` names it. */
data class ReferralDate(val year: Int, val month: Int, val day: Int)
