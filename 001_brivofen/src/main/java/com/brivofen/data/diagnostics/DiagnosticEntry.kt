package com.brivofen.data.diagnostics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One diagnostic event, serialized with compact JSON keys.
 */
@Serializable
data class DiagnosticEntry(
    @SerialName("t") val timeMillis: Long,
    @SerialName("l") val level: DiagnosticLevel,
    @SerialName("c") val category: DiagnosticCategory,
    @SerialName("m") val message: String,
    @SerialName("f") val fields: Map<String, String> = emptyMap(),
    @SerialName("s") val stackTrace: String? = null,
)
