package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connection details for one hop in a multi-hop chain.
 *
 * @property serverAddress Endpoint address for this hop.
 * @property port Port of this hop.
 * @property password Auth password for this hop.
 * @property sni Optional TLS SNI override.
 * @property pinSha256 Optional SHA-256 certificate pin.
 * @property hysteria2Uri Optional full hysteria2:// URI.
 * @property insecureFlag Server-provided TLS skip-verify flag. `null` means the
 *   backend omitted the field — treated as `false` so a self-signed cert is
 *   never accepted without explicit opt-in.
 * @property serverPorts Optional port-hopping range.
 * @property hopInterval Optional hop interval.
 * @property hopIntervalMax Optional upper bound of the hop interval.
 */
@Serializable
data class MultiHopConnectionConfig(
    @SerialName("server_address") val serverAddress: String = "",
    val port: Int = 0,
    val password: String = "",
    val sni: String? = null,
    @SerialName("pin_sha256") val pinSha256: String? = null,
    @SerialName("hysteria2_uri") val hysteria2Uri: String? = null,
    @SerialName("insecure") val insecureFlag: Boolean? = null,
    @SerialName("server_ports") val serverPorts: String? = null,
    @SerialName("hop_interval") val hopInterval: String? = null,
    @SerialName("hop_interval_max") val hopIntervalMax: String? = null,
) {
    init {
        // Runs on every construction, so each decode and each copy() of a hop without the
        // `insecure` key logs again. An empty address, as in a default-constructed config, never
        // warns.
        if (insecureFlag == null && serverAddress.isNotEmpty()) {
            // The message goes to standard output with its own `W/` prefix. It only reports the
            // missing key; the `insecure` getter still resolves to `false`.
            println(
                "W/MultiHopConnectionConfig: hop $serverAddress:$port sent no `insecure` field — " +
                    "certificate verification stays ON; backend must send insecure=true explicitly " +
                    "if this node uses a self-signed certificate"
            )
        }
    }

    /** Effective TLS skip-verify flag. Defaults to `false` (certificate verification ON). */
    val insecure: Boolean get() = insecureFlag == true
}
