/*
 * Request body pairing an entry country with an exit country for a multi-hop connection,
 * serialized with snake_case keys.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Protocol defaults to hysteria2 when the constructor or decoded input leaves it out.
 */
@Serializable
data class MultiHopConnectRequest(
    @SerialName("entry_country") val entryCountry: String,
    @SerialName("exit_country") val exitCountry: String,
    val protocol: String = "hysteria2"
)
