/*
 * Pairs a success flag with token data, which decodes to null when the JSON omits it.
 */
package com.brivofen.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class WebSessionTokenResponse(
    val success: Boolean,
    val data: WebSessionTokenData? = null,
)
