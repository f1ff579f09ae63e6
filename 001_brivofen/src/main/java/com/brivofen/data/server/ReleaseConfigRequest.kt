/*
 * Request body holding one session id, serialized under the key "session_id".
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReleaseConfigRequest(
    @SerialName("session_id")
    val sessionId: String
)
