package com.brivofen.data.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Envelope of the push token registration response,
 * `{ success, data: { result } }`. Absent fields fall back to their defaults.
 */
@Serializable
internal data class PushRegistrationEnvelope(
    @SerialName("success")
    val success: Boolean = true,
    @SerialName("data")
    val data: PushRegistrationData? = null,
)
