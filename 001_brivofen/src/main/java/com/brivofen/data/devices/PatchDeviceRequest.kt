/*
 * Request body holding one device name, sent as JSON under the key device_name.
 */
package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchDeviceRequest(
    @SerialName("device_name") val deviceName: String,
)
