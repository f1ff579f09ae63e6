package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The session a sign-in answer issues; the device-limit block is present when the account is full. */
@Serializable
data class TokenPair(
    val token: String,
    @SerialName("user_id") val userId: Long? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_limit") val deviceLimit: DeviceLimitPayload? = null,
)
