/*
 * Decodes the device list response; if a field is absent, devices becomes an empty list and meta
 * becomes null.
 */
package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicesListPayload(
    @SerialName("devices") val devices: List<DeviceItem> = emptyList(),
    @SerialName("meta") val meta: DevicesMetaDto? = null,
)
