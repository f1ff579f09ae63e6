package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.network.networkJson
import com.brivofen.data.workingset.WorkingSetDocument
import kotlinx.serialization.json.JsonObject
import kotlin.ranges.coerceAtLeast

/** Warn threshold used when the server omits `warn_ratio` or sends one outside (0, 1]. */
const val DEFAULT_WARN_RATIO = 0.8

/** `plan` label carried while the user rides the claimable free allowance. */
const val WHITELIST_PLAN_FREE = "free"

/** The free allowance cap assumed when the server sends no positive `limit_bytes`. */
const val DEFAULT_FREE_ALLOWANCE_BYTES = 100_000_000L

/** Maps a server answer to the domain model, clamping negative byte counts and timestamps to zero. */
fun WhitelistQuotaDto.toDomain(source: WhitelistQuotaSource = WhitelistQuotaSource.ANSWER): WhitelistQuota =
    WhitelistQuota(
        eligible,
        enforced,
        limitBytes.coerceAtLeast(0L),
        usedBytes.coerceAtLeast(0L),
        exhausted,
        warnRatio?.takeIf { it > 0.0 && it <= 1.0 } ?: DEFAULT_WARN_RATIO,
        windowStart.coerceAtLeast(0L),
        resetsAt.coerceAtLeast(0L),
        asOf.coerceAtLeast(0L),
        source,
        baseLimitBytes.coerceAtLeast(0L),
        resetBytes.coerceAtLeast(0L),
        windowLimitBytes.coerceAtLeast(0L),
        windowRemainingBytes.coerceAtLeast(0L),
        packUsedBytes.coerceAtLeast(0L),
        packBalanceBytes.coerceAtLeast(0L),
        plan?.takeIf { it.isNotBlank() },
        freeAllowance?.let {
            WhitelistFreeAllowance(
                it.claimed,
                it.limitBytes.takeIf { bytes -> bytes > 0L } ?: DEFAULT_FREE_ALLOWANCE_BYTES,
                it.windowStart.coerceAtLeast(0L),
                it.resetsAt.coerceAtLeast(0L),
            )
        },
    )

/** Builds an exhausted quota from a quota refusal; a missing used count means the whole limit is spent. */
fun AppError.Vpn.WhitelistQuotaExceeded.toQuota(arrivedAtEpochSeconds: Long): WhitelistQuota {
    val limit = limitBytes ?: 0L
    return WhitelistQuota(
        true,
        true,
        limit,
        usedBytes ?: limit,
        true,
        DEFAULT_WARN_RATIO,
        windowStartEpochSeconds ?: 0L,
        resetsAtEpochSeconds ?: 0L,
        arrivedAtEpochSeconds,
        WhitelistQuotaSource.REFUSAL,
        plan = plan,
    )
}

/** The working set's quota block as an exhausted quota, or `null` when it is absent, unreadable or not exhausted. */
fun WorkingSetDocument.whitelistQuotaVerdict(): WhitelistQuota? {
    val block = whitelistQuota as? JsonObject ?: return null
    val dto = runCatching {
        networkJson.decodeFromJsonElement(WhitelistQuotaDto.serializer(), block)
    }.getOrNull()?.takeIf { it.exhausted } ?: return null
    val limit = dto.limitBytes.coerceAtLeast(0L)
    return WhitelistQuota(
        true,
        true,
        limit,
        dto.usedBytes.takeIf { it > 0L } ?: limit,
        true,
        DEFAULT_WARN_RATIO,
        dto.windowStart.coerceAtLeast(0L),
        dto.resetsAt.coerceAtLeast(0L),
        issuedAt.coerceAtLeast(0L),
        WhitelistQuotaSource.WORKING_SET,
    )
}
