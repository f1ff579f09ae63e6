/*
 * Finds the epoch second at which the next UTC calendar month begins, using only integer
 * arithmetic: seconds become a day count, then a year and month, which is advanced by one and
 * converted back.
 */
package com.brivofen.data.whitelist

private const val KEY_CONSENT = "whitelist_free_consent_v1"
private const val CONSENT_VALUE = "accepted"
private const val KEY_LOW_PROMPT_MONTH = "whitelist_free_low_prompt_month_v1"
private const val DEFAULT_UNAVAILABLE_RETRY_AFTER_SECONDS = 60L

/** Start of the next UTC calendar month, in epoch seconds (pure civil-date arithmetic). */
internal fun nextUtcMonthStart(epochSeconds: Long): Long {
    // floorDiv keeps pre-1970 input right: -1 falls on day -1 in December 1969, so the result is
    // 0.
    val days = Math.floorDiv(epochSeconds, 86_400L)
    val z = days + 719_468L
    val era = Math.floorDiv(z, 146_097L)
    val doe = z - era * 146_097L
    val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
    val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)
    val mp = (5L * doy + 2L) / 153L
    val month = if (mp < 10L) mp + 3L else mp - 9L
    val year = yoe + era * 400L + if (month <= 2L) 1L else 0L
    // December (12) wraps to 1 and bumps the year; any other month just adds one.
    val nextMonth = month % 12L + 1L
    val nextYear = if (nextMonth == 1L) year + 1L else year
    // Convert the first day of [nextYear, nextMonth] back to days since the epoch,
    // using a March-anchored year so the leap day falls at the end.
    val mpNext = if (nextMonth > 2L) nextMonth - 3L else nextMonth + 9L
    val yearNext = nextYear - if (nextMonth <= 2L) 1L else 0L
    val eraNext = Math.floorDiv(yearNext, 400L)
    val yoeNext = yearNext - eraNext * 400L
    val doyNext = (153L * mpNext + 2L) / 5L
    val doeNext = yoeNext * 365L + yoeNext / 4L - yoeNext / 100L + doyNext
    val unixDays = eraNext * 146_097L + doeNext - 719_468L
    // Time of day is dropped, so an exact month start still yields the following month; input 0
    // traces to month 1, year 1970, unixDays 31, returning 2,678,400.
    return unixDays * 86_400L
}
