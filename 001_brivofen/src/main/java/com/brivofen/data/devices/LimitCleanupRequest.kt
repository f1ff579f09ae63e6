/*
 * Request body carrying a cleanup token and the ID of the device to delete, under snake_case keys.
 */
package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LimitCleanupRequest(
    @SerialName("cleanup_token")
    val cleanupToken: String,
    @SerialName("delete_device_id")
    val deleteDeviceId: String,
)
