package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MASQUE connection info. Every field is optional and falls back to an empty
 * default when it is absent from the serialized form.
 */
@Serializable
data class MasqueConnectionInfo(
    val server: String = "",
    val port: Int = 0,
    val sni: String = "",
    val path: String = "",
    val user: String = "",
    val pass: String = "",
    val alpn: List<String> = emptyList(),
    val fingerprint: String = "",
    @SerialName("user_agent") val userAgent: String = "",
    @SerialName("remote_dns") val remoteDns: List<String> = emptyList(),
) {
    // Override the data-class default toString so logs of this value can
    // never leak `user`/`pass`.
    override fun toString() = "MasqueConnectionInfo($server:$port, <credentials redacted>)"
}
