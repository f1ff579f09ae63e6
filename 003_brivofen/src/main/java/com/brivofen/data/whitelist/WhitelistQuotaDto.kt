package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whitelist traffic quota snapshot.
 */
@Serializable
data class WhitelistQuotaDto(
    /** Whether the user is eligible for the whitelist quota */
    @SerialName("eligible") val eligible: Boolean = false,
    /** Whether the quota is enforced */
    @SerialName("enforced") val enforced: Boolean = false,
    /** Cap in bytes */
    @SerialName("limit_bytes") val limitBytes: Long = 0L,
    /** Bytes used in the current window */
    @SerialName("used_bytes") val usedBytes: Long = 0L,
    /** Remaining bytes (nullable) */
    @SerialName("remaining_bytes") val remainingBytes: Long? = null,
    /** True if the quota is exhausted */
    @SerialName("exhausted") val exhausted: Boolean = false,
    /** Warning threshold ratio */
    @SerialName("warn_ratio") val warnRatio: Double? = null,
    /** Timestamp when the current window starts */
    @SerialName("window_start") val windowStart: Long = 0L,
    /** Timestamp when the current window resets */
    @SerialName("resets_at") val resetsAt: Long = 0L,
    /** When this snapshot was generated */
    @SerialName("as_of") val asOf: Long = 0L,

    // Extended quota fields.
    @SerialName("base_limit_bytes") val baseLimitBytes: Long = 0L,
    @SerialName("reset_bytes") val resetBytes: Long = 0L,
    @SerialName("window_limit_bytes") val windowLimitBytes: Long = 0L,
    @SerialName("window_remaining_bytes") val windowRemainingBytes: Long = 0L,
    @SerialName("pack_used_bytes") val packUsedBytes: Long = 0L,
    @SerialName("pack_balance_bytes") val packBalanceBytes: Long = 0L,
    @SerialName("plan") val plan: String? = null,
    /** Free allowance, if present. */
    @SerialName("free_allowance") val freeAllowance: WhitelistFreeAllowanceDto? = null,
)
