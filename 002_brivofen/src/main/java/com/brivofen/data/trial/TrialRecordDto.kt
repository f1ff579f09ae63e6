/*
 * Serialized form of a trial record, with snake_case JSON keys mapped to these fields.
 */
package com.brivofen.data.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as empty strings, and convertedAt decodes as null.
 */
@Serializable
data class TrialRecordDto(
    val status: String = "",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("ends_at") val endsAt: String = "",
    @SerialName("converted_at") val convertedAt: String? = null,
)
