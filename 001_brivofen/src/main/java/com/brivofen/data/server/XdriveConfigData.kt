/*
 * Serializable payload with a server id, plus a session id and connection info that default to
 * null when absent.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XdriveConfigData(
    @SerialName("server_id") val serverId: String,
    @SerialName("session_id") val sessionId: String? = null,
    val connection: XdriveConnectionInfo? = null
)
