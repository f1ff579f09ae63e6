package com.brivofen.core.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Envelope types
// ---------------------------------------------------------------------------

/** Top-level shape of backend error responses. */
@Serializable
data class ApiErrorResponse(
    val error: ApiErrorDetails? = null,
    @SerialName("request_id") val requestId: String? = null,
)
