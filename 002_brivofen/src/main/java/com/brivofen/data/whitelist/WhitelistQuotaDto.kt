/*
 * Holds a quota status payload decoded from JSON with kotlinx.serialization, mapping its
 * snake_case keys onto Kotlin properties.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that lacks any key still decodes, as false, 0 or
 * null; remainingBytes and warnRatio stay null rather than zero when absent.
 */
@Serializable
data class WhitelistQuotaDto(
    @SerialName("eligible") val eligible: Boolean = false,
    @SerialName("enforced") val enforced: Boolean = false,
    @SerialName("limit_bytes") val limitBytes: Long = 0L,
    @SerialName("used_bytes") val usedBytes: Long = 0L,
    @SerialName("remaining_bytes") val remainingBytes: Long? = null,
    @SerialName("exhausted") val exhausted: Boolean = false,
    @SerialName("warn_ratio") val warnRatio: Double? = null,
    @SerialName("window_start") val windowStart: Long = 0L,
    @SerialName("resets_at") val resetsAt: Long = 0L,
    @SerialName("as_of") val asOf: Long = 0L,
    @SerialName("by_source") val bySource: WhitelistQuotaBySourceDto? = null,
)
