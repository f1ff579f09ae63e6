package com.brivofen.data.workingset

import kotlinx.serialization.Serializable

/**
 * The full response body wrapped around the envelope:
 *   `{ success, data: { payload } }`
 * The envelope lives under `data`. Both fields have defaults, so a body
 * without `data` still decodes (to an absent envelope) rather than throwing.
 */
@Serializable
data class WorkingSetEnvelopeResponse(
    val success: Boolean = false,
    val data: WorkingSetEnvelope? = null,
)
