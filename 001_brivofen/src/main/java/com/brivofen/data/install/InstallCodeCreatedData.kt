/*
 * Serializable install-code result that maps the JSON keys qr_payload and expires_at to camelCase
 * properties; expiresAt stays an unparsed string.
 */
package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InstallCodeCreatedData(
    val id: String,
    val code: String,
    @SerialName("qr_payload")
    val qrPayload: String,
    @SerialName("expires_at")
    val expiresAt: String,
)
