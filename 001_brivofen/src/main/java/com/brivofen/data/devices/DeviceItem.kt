/*
 * Describes one device decoded from snake_case JSON keys; only device_id is required, and any
 * other missing field falls back to its default, such as status "active" or isCurrent false.
 */
package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceItem(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String = "",
    @SerialName("device_os") val deviceOs: String = "",
    val status: String = "active",
    @SerialName("last_seen_at") val lastSeenAt: String = "",
    @SerialName("is_current") val isCurrent: Boolean = false,
)
