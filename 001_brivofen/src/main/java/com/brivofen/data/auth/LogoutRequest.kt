/*
 * Sign-out request body whose single flag, logout_all_devices, defaults to false.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    @SerialName("logout_all_devices") val logoutAllDevices: Boolean = false,
)
