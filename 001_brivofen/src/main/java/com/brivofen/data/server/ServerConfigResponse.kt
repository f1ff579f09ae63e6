/*
 * Response envelope pairing a success flag with config data that defaults to null when absent.
 */
package com.brivofen.data.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfigResponse(
    val success: Boolean,
    val data: ServerConfigData? = null,
)
