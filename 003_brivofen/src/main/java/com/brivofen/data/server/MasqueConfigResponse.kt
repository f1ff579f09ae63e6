/*
 * Decodes the masque config reply, a success flag with optional data.
 */
package com.brivofen.data.server

import kotlinx.serialization.Serializable

/**
 * A reply without data still decodes, with data left null.
 */
@Serializable
data class MasqueConfigResponse(
    val success: Boolean,
    val data: MasqueConfigData? = null,
)
