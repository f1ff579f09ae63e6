/*
 * Serializable request body carrying an optional lifetime in seconds, sent under the JSON key
 * ttl_seconds.
 */
package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateInstallCodeRequest(
    @SerialName("ttl_seconds")
    val ttlSeconds: Int? = null,
)
