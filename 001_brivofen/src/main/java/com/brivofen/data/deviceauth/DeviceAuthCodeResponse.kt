/*
 * Serializable wrapper whose data field carries a DeviceAuthCodeData payload, or null when absent.
 */
package com.brivofen.data.deviceauth

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceAuthCodeResponse(
    val data: DeviceAuthCodeData?,
)
