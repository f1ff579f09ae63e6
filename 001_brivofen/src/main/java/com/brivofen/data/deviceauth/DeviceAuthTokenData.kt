/*
 * Models the data payload of an auth-token backend response for kotlinx.serialization; only status
 * is required, every other field defaults to null when its key is absent, and snake_case keys map
 * through SerialName.
 */
package com.brivofen.data.deviceauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contenido básico del campo data del backend para auth-token.
 */
@Serializable
data class DeviceAuthTokenData(
    val status: String,
    val interval: Long? = null,
    val token: String? = null,
    @SerialName("user_id") val userId: Long? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("email_masked") val emailMasked: String? = null,
    @SerialName("device_limit") val deviceLimit: DeviceAuthDeviceLimit? = null,
    @SerialName("session_type") val sessionType: String? = null
) {
    /**
     * Known status values; status is a plain String, so other values still deserialize.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_OK = "ok"
    }
}
