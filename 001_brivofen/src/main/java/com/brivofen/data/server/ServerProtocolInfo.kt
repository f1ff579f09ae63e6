/*
 * Serializable holder for an optional server port; a missing port decodes as null.
 */
package com.brivofen.data.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerProtocolInfo(
    val port: Int? = null
)
