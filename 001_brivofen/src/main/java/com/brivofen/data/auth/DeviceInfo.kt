package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** This device as sent with sign-in requests. */
@Serializable
data class DeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
    @SerialName("app_version") val appVersion: String,
)
