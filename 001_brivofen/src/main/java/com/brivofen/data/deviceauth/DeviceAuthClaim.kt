package com.brivofen.data.deviceauth

/**
 * Claim data for an authorized device: the token, the user and device
 * it belongs to, and optional device limit and session type.
 */
data class DeviceAuthClaim(
    val token: String,
    val userId: Long,
    val deviceId: String?,
    val emailMasked: String?,
    val deviceLimit: DeviceAuthDeviceLimit?,
    val sessionType: String? = null,
)
