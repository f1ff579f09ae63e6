package com.brivofen.data.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for starting a trial.
 *
 * Carries a hash of the device identifier; the value may be null.
 */
@Serializable
data class TrialStartRequest(
    @SerialName("android_id_hash") val androidIdHash: String? = null,
)
