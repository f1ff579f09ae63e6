package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions

/**
 * Parameter bundle for a Hysteria2 connection:
 *
 *  - [insecure], [pinSha256]: TLS posture.
 *  - [dnsOptions]: per-server DNS options.
 *
 * The port-hopping fields ([serverPorts], [hopInterval], [hopIntervalMax])
 * are optional and default to null.
 */
data class Hysteria2Params(
    val serverAddress: String,
    val serverPort: Int,
    val password: String,
    val sni: String,
    val insecure: Boolean = false,
    val pinSha256: String? = null,
    val dnsOptions: DnsOptions? = null,

    // ── Port hopping ─
    // Port list or ranges to hop across (e.g. "20000:40000,50000").
    val serverPorts: String? = null,

    // Duration string, e.g. "40s" / "1m".
    val hopInterval: String? = null,
    // Optional duration string for the upper end of the hop interval.
    val hopIntervalMax: String? = null,
)
