/*
 * Decoded auth result; token and user_id are required, device_id defaults to null.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String? = null,
)
