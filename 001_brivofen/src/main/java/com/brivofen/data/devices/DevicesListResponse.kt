/*
 * Serializable wrapper holding a nullable device-list payload under the JSON key "data".
 */
package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicesListResponse(
    @SerialName("data") val data: DevicesListPayload?,
)
