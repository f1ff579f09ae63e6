/*
 * Holds the deserialized trial state; data defaults to null when the field is absent.
 */
package com.brivofen.data.trial

import kotlinx.serialization.Serializable

@Serializable
data class TrialStateResponse(
    val data: TrialStateDto? = null,
)
