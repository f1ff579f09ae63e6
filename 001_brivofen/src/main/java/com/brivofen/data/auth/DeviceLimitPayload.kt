/*
 * Device-limit data: current and maximum counts, an optional cleanup token and the listed devices.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to 0, null or an empty list.
 */
@Serializable
data class DeviceLimitPayload(
    @SerialName("current") val current: Int = 0,
    @SerialName("max") val max: Int = 0,
    @SerialName("cleanup_token") val cleanupToken: String? = null,
    @SerialName("devices") val devices: List<DeviceLimitDeviceDto> = emptyList(),
)
