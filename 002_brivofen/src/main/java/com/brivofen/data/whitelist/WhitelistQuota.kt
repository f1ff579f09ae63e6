package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The whitelist quota, as the app reads it from `GET /api/v1/whitelist/quota`.
 *
 * The exhaustion verdict is the server's `exhausted`; [isExhaustedAt] only
 * adds the clock to it.
 */
data class WhitelistQuota(
    /** Whether the account may use the whitelist at all. */
    val eligible: Boolean,
    /** Whether the quota is enforced for this account. */
    val enforced: Boolean,
    val limitBytes: Long,
    val usedBytes: Long,
    /** The server's verdict as it stood when read. */
    val exhausted: Boolean,
    /** Where usage crosses from fine to warning, as a fraction of the limit. */
    val warnRatio: Double,
    val windowStartEpochSeconds: Long,
    val resetsAtEpochSeconds: Long,
    val asOfEpochSeconds: Long,
    val source: WhitelistQuotaSource,
) {
    /**
     * Clamped at zero so overuse never shows a negative figure: a limit of 100 with 130 used gives
     * 0, not -30.
     */
    val remainingBytes: Long get() = (limitBytes - usedBytes).coerceAtLeast(0L)

    /** Whether the meter should appear at all: only for an enforced, limited, eligible account. */
    val isShown: Boolean get() = eligible && enforced && limitBytes > 0L

    /**
     * Taken from usedShare, so always within 0..1 and 0 when there is no positive limit.
     */
    val usedFraction: Float get() = usedShare.toFloat()

    /** Whether usage has reached the warning ratio. */
    val isNearLimit: Boolean get() = isShown && usedShare >= warnRatio

    /**
     * Whether the quota is exhausted at [nowEpochSeconds]: the server's verdict
     * holds only until the window resets.
     */
    fun isExhaustedAt(nowEpochSeconds: Long): Boolean =
        eligible && enforced && exhausted && resetsAtEpochSeconds > nowEpochSeconds

    /**
     * The refusal to connect over the whitelist when it is exhausted.
     * Figures that are not positive are left out.
     */
    fun toRefusal(): AppError.Vpn.WhitelistQuotaExceeded = AppError.Vpn.WhitelistQuotaExceeded(
        limitBytes = limitBytes.takeIf { it > 0 },
        usedBytes = usedBytes.takeIf { limitBytes > 0 },
        resetsAtEpochSeconds = resetsAtEpochSeconds.takeIf { it > 0 },
        windowStartEpochSeconds = windowStartEpochSeconds.takeIf { it > 0 },
    )

    /**
     * A limit of zero or less gives 0.0 instead of dividing by it. Otherwise the share is clamped
     * to 0..1, so 750 of 1000 gives 0.75 and 1200 of 1000 gives 1.0.
     */
    private val usedShare: Double
        get() = if (limitBytes <= 0) 0.0 else (usedBytes.toDouble() / limitBytes).coerceIn(0.0, 1.0)

    /**
     * remainingBytes goes out clamped, not as the raw difference, and source is not carried over.
     */
    internal fun toDto(): WhitelistQuotaDto = WhitelistQuotaDto(
        eligible = eligible,
        enforced = enforced,
        limitBytes = limitBytes,
        usedBytes = usedBytes,
        remainingBytes = remainingBytes,
        exhausted = exhausted,
        warnRatio = warnRatio,
        windowStartEpochSeconds = windowStartEpochSeconds,
        resetsAtEpochSeconds = resetsAtEpochSeconds,
        asOfEpochSeconds = asOfEpochSeconds,
    )
}
