/*
 * Serializable record holding a token, device id and owner id read from snake_case JSON keys;
 * userId and sessionType fall back to null when their keys are absent.
 */
package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemInstallCodeData(
    @SerialName("token") val token: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("owner_user_id") val ownerUserId: Long,
    @SerialName("user_id") val userId: Long? = null,
    @SerialName("session_type") val sessionType: String? = null,
)
