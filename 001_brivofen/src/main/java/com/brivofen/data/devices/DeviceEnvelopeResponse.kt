/*
 * Wraps one device record under the data key, which may be null.
 */
package com.brivofen.data.devices

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnvelopeResponse(
    val data: DeviceItem?,
)
