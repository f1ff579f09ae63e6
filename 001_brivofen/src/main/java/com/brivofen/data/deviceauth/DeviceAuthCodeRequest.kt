/*
 * Request body holding a single DeviceInfo, serialized under the key device_info.
 */
package com.brivofen.data.deviceauth

import com.brivofen.data.auth.DeviceInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthCodeRequest(
    @SerialName("device_info") val deviceInfo: DeviceInfo,
)
