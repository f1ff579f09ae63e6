/*
 * Decoded MASQUE config payload: only server_id must be present, and every other field falls back
 * to null.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MasqueConfigData(
    @SerialName("server_id")
    val serverId: String,
    val protocol: String? = null,
    val leg: String? = null,
    @SerialName("session_id")
    val sessionId: String? = null,
    val connection: MasqueConnectionInfo? = null,
)
