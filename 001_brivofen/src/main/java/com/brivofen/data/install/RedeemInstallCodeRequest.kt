/*
 * Request body that pairs a code with the device's id, name, OS and app version, each under a
 * snake_case key.
 */
package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemInstallCodeRequest(
    val code: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_os") val deviceOs: String,
    @SerialName("app_version") val appVersion: String,
)
