/*
 * Turns short ISO 8601 periods given in days or weeks into a day count for trial lengths; any
 * other form, or a length outside 1 to 366 days, gives null.
 */
@file:JvmName("StoreBillingKt")

package com.brivofen.data.billing.googleplay

/** ISO 8601 periods in days or weeks ("P3D", "P1W"). */
private val ISO_DAYS_OR_WEEKS = Regex("""P(\d{1,3})([DW])""")
private const val ISO_WEEK = "W"
private const val DAYS_IN_WEEK = 7

/** Upper bound for a plausible trial length in days. */
private const val MAX_TRIAL_DAYS = 366

/**
 * Number of days in an ISO period given in days or weeks; weeks are expanded to days. `null` for
 * any other format or an implausible length.
 */
fun isoDaysOf(period: String): Int? =
    ISO_DAYS_OR_WEEKS.matchEntire(period.trim().uppercase())?.let { match ->
        val count = match.groupValues[1].toIntOrNull()
        // The input is trimmed and uppercased first, so " p1w" matches. "P1000D" fails the
        // three-digit pattern, while "P999D" matches and is then rejected by the bound.
        when (match.groupValues[2]) {
            // "P2W" gives 14, while "P60W" gives 420 and is then rejected.
            ISO_WEEK -> count?.times(DAYS_IN_WEEK) // P<n>W = n*7 days
            else -> count // D
        }
    }?.takeIf { it in 1..MAX_TRIAL_DAYS } // reject implausible lengths
