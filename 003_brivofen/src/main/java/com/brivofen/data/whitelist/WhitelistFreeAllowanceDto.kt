/*
 * Serializable free-allowance state; snake_case JSON keys map to camelCase fields, and absent keys
 * default to false or zero.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhitelistFreeAllowanceDto(
    val claimed: Boolean = false,
    @SerialName("limit_bytes") val limitBytes: Long = 0,
    @SerialName("window_start") val windowStart: Long = 0,
    @SerialName("resets_at") val resetsAt: Long = 0,
)
