/*
 * Holds a push registration payload; kotlinx.serialization maps multiword properties to snake_case
 * JSON keys via @SerialName.
 */
package com.brivofen.data.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The five nullable fields default to null, so callers may omit them; with default Json settings,
 * those left at null are not encoded.
 */
@Serializable
data class PushRegistrationRequest(
    val provider: String,
    @SerialName("address_type") val addressType: String,
    val address: String,
    @SerialName("app_id") val appId: String,
    @SerialName("apns_environment") val apnsEnvironment: String? = null,
    @SerialName("fcm_project_id") val fcmProjectId: String? = null,
    val platform: String,
    @SerialName("form_factor") val formFactor: String,
    val locale: String,
    @SerialName("utc_offset_minutes") val utcOffsetMinutes: Int,
    @SerialName("app_version") val appVersion: String? = null,
    val permission: String,
    @SerialName("os_channels") val osChannels: Map<String, Boolean>? = null,
)
