package com.brivofen.data.workingset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the working set. Some properties are serialized under
 * snake_case keys via [SerialName]; every field has a default so missing
 * keys decode cleanly.
 */
@Serializable
data class ColdNode(
    @SerialName("server_id") val serverId: String = "",
    val country: String? = null,
    val host: String = "",
    val port: Int = DEFAULT_PORT,
    val sni: String? = null,
    val mport: String? = null,
    val insecure: Boolean = false,
    @SerialName("pin_sha256") val pinSha256: String? = null,
    val rank: Int? = null,
    val soft: Boolean = false,
    /** Access tier, serialized under the "tier" key. */
    @SerialName("tier") val accessTier: String? = null,
) {
    /** Minimal row validation: non-blank id and host, and a port in 1..65535. */
    fun isUsable(): Boolean = serverId.isNotBlank() && host.isNotBlank() && port in 1..MAX_PORT

    companion object {
        /**
         * Used when the "port" key is missing, so such rows still pass the isUsable port check.
         */
        private const val DEFAULT_PORT = 443
        /**
         * Largest 16-bit port number; isUsable rejects ports above it or below 1, so a decoded
         * port of 0 or 70000 makes the row unusable.
         */
        private const val MAX_PORT = 65535
    }
}
