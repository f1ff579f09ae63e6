/*
 * Decoded server configuration, where only server_id must appear in the JSON and missing optional
 * keys become null.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerConfigData(
    @SerialName("server_id") val serverId: String,
    val protocol: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    val connection: ConnectionConfig? = null,
)
