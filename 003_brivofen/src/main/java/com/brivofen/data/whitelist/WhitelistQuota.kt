/*
 * Holds the backend's whitelist quota as plain values and derives display figures from them on
 * every read. windowAllowanceBytes is the envelope the window, pack and fraction figures measure
 * against. isExhaustedAt and toRefusal turn an exhausted quota into an AppError. toDto maps the
 * quota back to the wire form.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError

/**
 * Domain view of the whitelist quota the backend reports.
 */
data class WhitelistQuota(
    val eligible: Boolean,
    val enforced: Boolean,
    /**
     * The quota's total limit. [windowAllowanceBytes] narrows it to the window's
     * limit when that is set and lower.
     */
    val limitBytes: Long,
    val usedBytes: Long,
    val exhausted: Boolean,
    val warnRatio: Double,
    val windowStartEpochSeconds: Long,
    val resetsAtEpochSeconds: Long,
    val asOfEpochSeconds: Long,
    val source: WhitelistQuotaSource,
    val baseLimitBytes: Long = 0L,
    val resetBytes: Long = 0L,
    /**
     * The window's limit. 0 means none was reported; [windowAllowanceBytes]
     * then falls back to [limitBytes].
     */
    val windowLimitBytes: Long = 0L,
    val windowRemainingBytes: Long = 0L,
    val packUsedBytes: Long = 0L,
    /** The top-up pack's balance; caps [packRemainingBytes]. */
    val packBalanceBytes: Long = 0L,
    /** The account plan this quota was served for. */
    val plan: String? = null,
    /** The free plan's allowance, if any. */
    val freeAllowance: WhitelistFreeAllowance? = null,
) {
    /** Whether this quota reports the free plan. */
    val isFreePlan: Boolean get() = plan == "free"

    /** Whether the free allowance still needs claiming; false unless on the free plan. */
    fun freeClaimNeededAt(nowEpochSeconds: Long): Boolean =
        isFreePlan && (freeAllowance?.claimNeededAt(nowEpochSeconds) ?: false)

    /**
     * Clamped at zero so overuse reports 0: limit 100 and used 130 give 0, not -30.
     */
    val remainingBytes: Long get() = (limitBytes - usedBytes).coerceAtLeast(0L)

    /** True when there is a quota to show at all. */
    val isShown: Boolean get() = eligible && enforced && limitBytes > 0L

    /**
     * The window's limit when it is set and within [limitBytes], otherwise
     * [limitBytes].
     */
    val windowAllowanceBytes: Long get() =
        if (windowLimitBytes in 1..limitBytes) windowLimitBytes else limitBytes

    /** Usage clamped to [windowAllowanceBytes]. */
    val windowUsedBytes: Long get() = usedBytes.coerceAtMost(windowAllowanceBytes)

    /**
     * Remaining bytes beyond the window's headroom, capped by [packBalanceBytes]
     * and never negative.
     */
    val packRemainingBytes: Long get() {
        // Headroom left inside the window. For example, limit 1000, window limit 400 and used 300
        // give 100.
        val windowRemaining = (windowAllowanceBytes - usedBytes).coerceAtLeast(0L)
        // The part of remainingBytes that lies outside the window. Continuing the example,
        // remaining 700 minus 100 is 600.
        val notYetSynced = (remainingBytes - windowRemaining).coerceAtLeast(0L)
        // Capped by the pack balance, so a balance of 250 gives 250. The last clamp keeps a
        // negative balance from producing a negative result.
        return notYetSynced.coerceAtMost(packBalanceBytes).coerceAtLeast(0L)
    }

    /**
     * Fraction of the envelope spent (0..1), against [windowAllowanceBytes].
     */
    val usedFraction: Float get() =
        usedShare.toFloat()

    /**
     * Whether spending has reached the warn threshold, measured against the same
     * envelope as [usedFraction].
     */
    val isNearLimit: Boolean get() = isShown && usedShare >= warnRatio

    /** Usage as a share of [windowAllowanceBytes], clamped to 0..1. */
    private val usedShare: Double get() {
        // This is 0 when limitBytes is 0 and no window limit is set, because the range 1..0 is
        // empty.
        val window = windowAllowanceBytes
        // Guards the division below; with no envelope, usage counts as 0 and isNearLimit stays
        // false.
        if (window <= 0L) return 0.0
        // windowUsedBytes is already capped at the window, so only a negative usedBytes needs the
        // lower clamp. For example, 300 used of a 400 window gives 0.75, which isNearLimit
        // compares with warnRatio.
        return (windowUsedBytes.toDouble() / window).coerceIn(0.0, 1.0)
    }

    /**
     * True while the quota is enforced, exhausted and not yet reset at
     * [nowEpochSeconds].
     */
    fun isExhaustedAt(nowEpochSeconds: Long): Boolean =
        eligible && enforced && exhausted && resetsAtEpochSeconds > nowEpochSeconds

    /**
     * The refusal error for an exhausted quota; values reported as 0 become null.
     */
    fun toRefusal(): AppError.Vpn.WhitelistQuotaExceeded = AppError.Vpn.WhitelistQuotaExceeded(
        limitBytes = limitBytes.takeIf { it > 0L },
        usedBytes = usedBytes.takeIf { limitBytes > 0L },
        resetsAtEpochSeconds = resetsAtEpochSeconds.takeIf { it > 0L },
        windowStartEpochSeconds = windowStartEpochSeconds.takeIf { it > 0L },
        plan = plan,
    )

    /**
     * remainingBytes comes from the derived getter, so the DTO carries limit minus used clamped at
     * zero rather than a separately reported figure.
     */
    internal fun toDto(): WhitelistQuotaDto = WhitelistQuotaDto(
        eligible = eligible,
        enforced = enforced,
        limitBytes = limitBytes,
        usedBytes = usedBytes,
        remainingBytes = remainingBytes,
        exhausted = exhausted,
        warnRatio = warnRatio,
        windowStart = windowStartEpochSeconds,
        resetsAt = resetsAtEpochSeconds,
        asOf = asOfEpochSeconds,
        baseLimitBytes = baseLimitBytes,
        resetBytes = resetBytes,
        windowLimitBytes = windowLimitBytes,
        windowRemainingBytes = windowRemainingBytes,
        packUsedBytes = packUsedBytes,
        packBalanceBytes = packBalanceBytes,
        plan = plan,
        freeAllowance = freeAllowance?.let {
            // Copied field by field; a null freeAllowance stays null in the DTO.
            WhitelistFreeAllowanceDto(
                claimed = it.claimed,
                limitBytes = it.limitBytes,
                windowStart = it.windowStartEpochSeconds,
                resetsAt = it.resetsAtEpochSeconds,
            )
        },
    )
}
