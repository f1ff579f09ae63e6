package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One device of a device-limit block; only device_id is required.
 */
@Serializable
data class DeviceLimitDeviceDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String = "",
    @SerialName("device_os") val deviceOs: String = "",
    @SerialName("first_seen_at") val firstSeenAt: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
