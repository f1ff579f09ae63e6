package com.brivofen.data.deviceauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A minted sign-in code: [deviceCode] is polled, [userCode] is shown and carried in the link.
 */
@Serializable
data class DeviceAuthCodeData(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("verification_uri") val verificationUri: String = "",
    @SerialName("verification_uri_complete") val verificationUriComplete: String = "",
)
