/*
 * Request body for creating an account, serialized with kotlinx; device_info is optional and
 * defaults to null.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountCreateRequest(
    @SerialName("device_info") val deviceInfo: DeviceInfo? = null,
)
