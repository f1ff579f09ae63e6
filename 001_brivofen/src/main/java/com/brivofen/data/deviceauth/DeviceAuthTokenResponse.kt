/*
 * Serializable token response wrapping a DeviceAuthTokenData payload under data, which can be
 * null.
 */
package com.brivofen.data.deviceauth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthTokenResponse(
    val data: DeviceAuthTokenData?,
)
