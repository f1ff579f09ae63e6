/*
 * Decodes a single server identifier, read from the JSON key server_id.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MultiHopServerInfo(
    @SerialName("server_id")
    val serverId: String,
)
