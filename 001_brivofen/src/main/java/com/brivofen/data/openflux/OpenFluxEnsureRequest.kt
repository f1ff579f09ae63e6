/*
 * Serializable request holding an optional server id under the name server_id, null by default.
 */
package com.brivofen.data.openflux

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenFluxEnsureRequest(@SerialName("server_id") val serverId: String? = null)
