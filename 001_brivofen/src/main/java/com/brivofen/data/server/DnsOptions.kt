/*
 * Serializable DNS settings; both fields are optional, and serverAddr is read from the server_addr
 * key.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DnsOptions(
    val default: String? = null,
    @SerialName("server_addr")
    val serverAddr: String? = null
)
