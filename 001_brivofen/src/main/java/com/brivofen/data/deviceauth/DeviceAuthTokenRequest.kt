/*
 * Serializable request holding a device code, serialized under the name device_code.
 */
package com.brivofen.data.deviceauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthTokenRequest(
    @SerialName("device_code") val deviceCode: String,
)
