package com.brivofen.core.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * ApiErrorDetails — the structured error object inside the API error envelope.
 *
 * The `details` field is a raw JSON object. Use [details] to extract structured fields.
 * Do not assume any specific key exists — always check for null.
 */
@Serializable
data class ApiErrorDetails(
    val code: String,
    val message: String,
    /** Free-form object for code-specific context. May be null. */
    val details: JsonElement? = null,
    val field: String? = null,
    @SerialName("request_id") val requestId: String? = null,
)
