package com.brivofen.data.openflux

import kotlinx.serialization.Serializable

/**
 * OpenFlux channel settings: a secret, a context and the transports
 * available for the channel.
 */
@Serializable
data class OpenFluxChannelConfig(
    val negotiate: Boolean = true,
    val secret: String = "",
    val context: String = "",
    val transports: List<OpenFluxTransport> = emptyList(),
) {
    /** True when there's a secret and at least one transport we can act on. */
    fun isUsable(): Boolean = secret.isNotBlank() && transports.any { it.isUsable }
}
