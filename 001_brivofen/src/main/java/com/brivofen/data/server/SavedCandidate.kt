package com.brivofen.data.server

import kotlinx.serialization.Serializable

/**
 * Compact persistent representation of a candidate: server id and protocol.
 */
@Serializable
data class SavedCandidate(
    val serverId: String,
    val protocol: String
)
