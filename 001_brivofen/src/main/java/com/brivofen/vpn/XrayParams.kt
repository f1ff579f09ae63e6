package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions

/**
 * Extracted parameters from a VLESS server configuration.
 *
 * [serviceName] is the gRPC service name, or null.
 *
 * [security] selects the TLS layer:
 * - `"tls"` (any casing) → standard TLS
 * - anything else, including `null` → Reality
 *
 * [xhttpExtra] holds extra xhttp settings, or null if absent.
 */
data class XrayParams(
    val serverAddress: String,
    val serverPort: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val sni: String,
    val transport: String = "raw",
    val path: String = "/",
    val host: String,
    val fingerprint: String = "chrome",
    val flow: String = "",
    val dnsOptions: DnsOptions? = null,
    val serviceName: String? = null,
    val mode: String? = null,
    val security: String? = null,
    val xhttpExtra: String? = null,
) {
    /** True unless [security] selects standard TLS. */
    val usesReality: Boolean get() = usesReality(security)

    companion object {
        const val SECURITY_REALITY = "reality"
        const val SECURITY_TLS = "tls"

        /** Canonical transport value for raw TCP in xray config. */
        const val RAW_TCP = "raw"

        /** True when the security value is anything other than "tls" (case-insensitive). */
        fun usesReality(security: String?): Boolean = !security.equals(SECURITY_TLS, ignoreCase = true)

        /** Transports the xray runtime can run. */
        val SUPPORTED_TRANSPORTS = setOf(
            RAW_TCP,
            "xhttp",
            "splithttp",
            "grpc",
        )

        // Case-sensitive match against lowercase names, so "GRPC" is rejected here.
        fun isSupportedTransport(transport: String): Boolean = transport in SUPPORTED_TRANSPORTS

        /** Accepted spellings of the transport that mean "raw TCP". */
        private val RAW_TCP_ALIASES = setOf("tcp", RAW_TCP, "none", "")

        /** Accepted spellings of the transport that mean xhttp. */
        private val XHTTP_ALIASES = setOf("xhttp", "splithttp")

        /**
         * Normalize a raw `network` / `type` value to the transport value used in
         * the config.
         *
         * Null and every raw TCP alias become [RAW_TCP]; xhttp aliases are returned
         * lowercased (so `splithttp` stays `splithttp`). Matching is case-insensitive.
         * Unknown values are returned unchanged; callers needing a runnable value
         * should check [isSupportedTransport].
         */
        fun normalizeTransport(raw: String?): String {
            if (raw == null) return RAW_TCP
            // Used only for matching. Unknown values come back with their original casing, so
            // "gRPC" is returned as "gRPC" and fails isSupportedTransport.
            val lower = raw.lowercase()
            return when {
                // The empty string and "TCP" both map to "raw".
                lower in RAW_TCP_ALIASES -> RAW_TCP
                // Checked before the alias set so "splithttp" keeps its own name instead of being
                // folded into "xhttp"; only "xhttp" itself reaches the next branch.
                lower == "splithttp" -> lower
                lower in XHTTP_ALIASES -> "xhttp"
                else -> raw
            }
        }
    }
}
