package com.brivofen.data.openflux

import kotlinx.serialization.Serializable

/** Response envelope: a success flag and an optional channel. */
@Serializable
data class OpenFluxChannelResponse(
    val success: Boolean = false,
    val data: OpenFluxChannel? = null,
)
