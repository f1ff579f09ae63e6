/*
 * Decoded node-list reply; a missing success flag reads as false and missing data as an empty
 * list.
 */
package com.brivofen.data.openflux

import kotlinx.serialization.Serializable

@Serializable
data class OpenFluxNodesResponse(
    val success: Boolean = false,
    val data: List<OpenFluxNode> = emptyList()
)
