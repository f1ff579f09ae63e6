package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Install-code list item.
 */
@Serializable
data class InstallCodeSummary(
    @SerialName("id") val id: String,
    @SerialName("qr_payload") val qrPayload: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("created_at") val createdAt: String,
)
