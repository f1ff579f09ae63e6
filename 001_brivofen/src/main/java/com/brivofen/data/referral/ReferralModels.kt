package com.brivofen.data.referral

import java.util.Locale

/**
 * Maps the wire DTO to the [ReferralProgram] a screen renders:
 *
 *  - `enabled: false` maps to [ReferralProgram.Disabled].
 *  - A code and links only reach the domain when the server says `can_invite` AND the
 *    code normalizes AND both links are absolute `https://`. Any of those failing yields
 *    [ReferralProgram.Enabled] with null invite material.
 *  - Rewards with a blank plan id or a non-positive `period_days` are dropped, and the rest
 *    are sorted short ‚Üí long by period.
 *  - History is mapped, not filtered or re-ordered.
 *  - Negative stats and bonus day counts are clamped to 0.
 *  - `year_cap == 0` is carried as a flag on the program.
 */
fun ReferralMeDto.toDomain(): ReferralProgram = if (!enabled) {
    ReferralProgram.Disabled
} else {
    val canonical = ReferralCode.normalize(code)
    val validLinks = links?.toDomain()
    val eligibleToInvite = canInvite && canonical != null && validLinks != null
    ReferralProgram.Enabled(
        canInvite = eligibleToInvite,
        code = if (eligibleToInvite) canonical else null,
        codeDisplay = if (eligibleToInvite && canonical != null) ReferralCode.display(canonical) else null,
        links = if (eligibleToInvite) validLinks else null,
        rewards = rewards.mapNotNull { it.toDomain() }.sortedBy { it.periodDays },
        stats = stats.toDomain(),
        history = history.map { it.toDomain() },
        invited = invited.toDomain(),
        referrerRewardsPaused = stats?.yearCap == 0,
    )
}

/** A plan's bonus, or `null` when the wire names no plan; negative days clamp to 0. */
fun ReferralPlanBonusDto.toDomain(): ReferralPlanBonus? =
    if (planId.isBlank()) null else ReferralPlanBonus(planId, planName, days.coerceAtLeast(0))

private fun ReferralRewardDto.toDomain(): ReferralReward? {
    // A zero period is dropped along with negative ones; `sortedBy` is stable, so rewards with
    // equal periods keep their wire order.
    if (planId.isBlank() || periodDays <= 0) return null
    return ReferralReward(
        planId = planId,
        planName = planName,
        periodDays = periodDays,
        referrerDays = referrerDays.coerceAtLeast(0),
        refereeDays = refereeDays.coerceAtLeast(0),
    )
}

private fun ReferralLinksDto.toDomain(): ReferralLinks? {
    val validPlay = play.asHttps()
    val validWeb = web.asHttps()
    if (validPlay == null || validWeb == null) return null
    return ReferralLinks(play = validPlay, web = validWeb)
}

/**
 * A missing stats block maps to all zeros.
 */
private fun ReferralStatsDto?.toDomain(): ReferralStats = ReferralStats(
    attributed = this?.attributed?.coerceAtLeast(0) ?: 0,
    paid = this?.paid?.coerceAtLeast(0) ?: 0,
    daysTotal = this?.daysTotal?.coerceAtLeast(0) ?: 0,
    daysThisYear = this?.daysThisYear?.coerceAtLeast(0) ?: 0,
    yearCap = this?.yearCap?.coerceAtLeast(0) ?: 0,
    yearCapRemaining = this?.yearCapRemaining?.coerceAtLeast(0) ?: 0,
    debtDays = this?.debtDays?.coerceAtLeast(0) ?: 0,
)

private fun ReferralHistoryDto.toDomain(): ReferralHistoryEntry = ReferralHistoryEntry(
    date = parseReferralDate(date),
    // An unrecognised kind maps to UNKNOWN rather than to any known kind.
    kind = kind.trim().lowercase(Locale.ROOT).toHistoryKind(),
    days = days,
)

/**
 * A missing invited block maps to all flags false and 0 days.
 */
private fun ReferralInvitedDto?.toDomain(): ReferralInvited = ReferralInvited(
    canClaim = this?.canClaim == true,
    attributed = this?.attributed == true,
    bonusAvailable = this?.bonusAvailable == true,
    bonusGrantedDays = this?.bonusGrantedDays?.coerceAtLeast(0) ?: 0,
)

/** `YYYY-MM-DD` ‚Üí [ReferralDate], or `null` for anything that is not a real calendar day. */
fun parseReferralDate(raw: String): ReferralDate? {
    // Surrounding whitespace is trimmed first; `\d` matches only ASCII digits, so `toInt()` cannot
    // throw, and the year is always 0000–9999.
    val (year, month, day) = CALENDAR_DATE.matchEntire(raw.trim())?.destructured?.toList()?.map { it.toInt() } ?: return null
    // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
    val leap = year % LEAP_CYCLE == 0 && (year % CENTURY != 0 || year % LEAP_CENTURY_CYCLE == 0)
    val daysInMonth = when (month) {
        FEBRUARY -> if (leap) LEAP_FEBRUARY_DAYS else COMMON_FEBRUARY_DAYS
        APRIL, JUNE, SEPTEMBER, NOVEMBER -> SHORT_MONTH_DAYS
        else -> LONG_MONTH_DAYS
    }
    // The `when` above gives 31 days to any month outside 2, 4, 6, 9 and 11, so months 00 and 13
    // are only rejected here; this range check must stay after it.
    if (month !in 1..MONTHS_IN_YEAR || day !in 1..daysInMonth) return null
    return ReferralDate(year, month, day)
}

/**
 * Only an absolute `https://` link with no whitespace inside survives, surrounding
 * whitespace trimmed; anything else is rejected rather than repaired.
 */
private fun String.asHttps(): String? {
    val wire = trim()
    val validHttps = wire.startsWith(HTTPS_PREFIX, ignoreCase = true) &&
        wire.length > HTTPS_PREFIX.length &&
        wire.none(Char::isWhitespace)
    return wire.takeIf { validHttps }
}

private fun String.toHistoryKind(): ReferralHistoryKind = when (this) {
    WIRE_KIND_OPERATOR -> ReferralHistoryKind.OPERATOR
    WIRE_KIND_REVERSAL -> ReferralHistoryKind.REVERSAL
    WIRE_KIND_GRANT -> ReferralHistoryKind.GRANT
    else -> ReferralHistoryKind.UNKNOWN
}

private const val WIRE_KIND_GRANT = "grant"
private const val WIRE_KIND_REVERSAL = "reversal"
private const val WIRE_KIND_OPERATOR = "operator"
private const val HTTPS_PREFIX = "https://"
private val CALENDAR_DATE = Regex("""(\d{4})-(\d{2})-(\d{2})""")

/** Calendar constants for [parseReferralDate]. */
private const val MONTHS_IN_YEAR = 12
private const val FEBRUARY = 2
private const val APRIL = 4
private const val JUNE = 6
private const val SEPTEMBER = 9
private const val NOVEMBER = 11
private const val SHORT_MONTH_DAYS = 30
private const val LONG_MONTH_DAYS = 31
private const val COMMON_FEBRUARY_DAYS = 28
private const val LEAP_FEBRUARY_DAYS = 29
private const val LEAP_CYCLE = 4
private const val CENTURY = 100
private const val LEAP_CENTURY_CYCLE = 400
