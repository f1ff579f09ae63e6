package com.brivofen.data.workingset

import kotlinx.serialization.Serializable

/**
 * The envelope carried in the response body; [payload] holds the sealed data.
 */
@Serializable
data class WorkingSetEnvelope(
    val payload: String = "",
)
