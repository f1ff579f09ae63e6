/*
 * Serializable pair of current and max device counts; either becomes 0 when missing from decoded
 * input.
 */
package com.brivofen.data.deviceauth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthDeviceLimit(
    val current: Int = 0,
    val max: Int = 0,
)
