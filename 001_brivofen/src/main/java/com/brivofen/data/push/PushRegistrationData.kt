/*
 * Holds the optional result string nested inside the push registration response.
 */
package com.brivofen.data.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing or null `result` field decodes to null.
 */
@Serializable
internal data class PushRegistrationData(
    @SerialName("result")
    val result: String? = null,
)
