/*
 * Models the JSON object holding one session token, read from its session_token field via
 * kotlinx.serialization.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebSessionTokenData(
    @SerialName("session_token")
    val sessionToken: String,
)
