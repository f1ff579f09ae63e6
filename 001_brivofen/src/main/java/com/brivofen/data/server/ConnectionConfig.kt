package com.brivofen.data.server

import com.brivofen.data.workingset.parseHysteria2Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connection config for a server.
 * Hysteria2: server_address, port, password, sni, insecure, pin_sha256, hysteria2_uri, dns_options
 * VLESS Reality: server, port, uuid, public_key, short_id, flow, sni, fingerprint
 * XHTTP: security, path, host, mode, fingerprint
 */
@Serializable
data class ConnectionConfig(
    @SerialName("server_address") val serverAddress: String? = null,
    val port: Int,
    val password: String? = null,
    val sni: String? = null,
    val insecure: Boolean = false,
    @SerialName("pin_sha256") val pinSha256: String? = null,
    @SerialName("hysteria2_uri") val hysteria2Uri: String? = null,
    @SerialName("dns_options") val dnsOptions: DnsOptions? = null,
    @SerialName("client_email") val clientEmail: String? = null,
    @SerialName("server_ports") val serverPorts: String? = null,
    @SerialName("hop_interval") val hopInterval: String? = null,
    @SerialName("hop_interval_max") val hopIntervalMax: String? = null,
    val server: String? = null,
    val uuid: String? = null,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("short_id") val shortId: String? = null,
    val transport: String? = null,
    val path: String? = null,
    val host: String? = null,
    val mode: String? = null,
    val fingerprint: String? = null,
    val flow: String? = null,
    @SerialName("xray_url") val xrayUrl: String? = null,
    val security: String? = null,
    val extra: String? = null,
) {
    /** Host to connect to: server if not blank, otherwise server_address if not blank. */
    val effectiveHost: String?
        get() = server?.takeIf { it.isNotBlank() } ?: serverAddress?.takeIf { it.isNotBlank() }

    /** Server ports for Hysteria2 port hopping: server_ports, or parsed from hysteria2_uri. */
    val effectiveServerPorts: String?
        get() {
            // An explicit server_ports value takes precedence over the URI. A blank string counts
            // as absent, so an empty field still falls through to the URI.
            if (!serverPorts.isNullOrBlank()) return serverPorts
            // The URI is parsed again on every read of this property, since nothing is cached. If
            // parsing fails, or the URI carries no ports, the result is null and no other source
            // is tried.
            if (!hysteria2Uri.isNullOrBlank()) return parseHysteria2Uri(hysteria2Uri)?.serverPorts
            // With neither source present there is no port range.
            return null
        }
}
