package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Trades a browser sign-in code and its PKCE verifier for tokens.
 */
@Serializable
data class ExchangeCodeRequest(
    val code: String,
    @SerialName("code_verifier") val codeVerifier: String,
    @SerialName("redirect_uri") val redirectUri: String,
    @SerialName("device_info") val deviceInfo: DeviceInfo? = null,
)
