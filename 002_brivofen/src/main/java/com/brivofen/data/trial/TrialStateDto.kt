/*
 * Holds trial state as a serializable snapshot.
 */
package com.brivofen.data.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a payload that omits any key still decode, to false, zero or null.
 */
@Serializable
data class TrialStateDto(
    val enabled: Boolean = false,
    val days: Int = 0,
    val eligible: Boolean = false,
    @SerialName("ineligible_reason") val ineligibleReason: String? = null,
    val trial: TrialRecordDto? = null,
)
