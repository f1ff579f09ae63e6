/*
 * Holds one MASQUE tunnel's connection settings and derives the server name, HTTP/2 choice and
 * user agent from them.
 */
package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions

data class MasqueParams(
    val server: String,
    val port: Int,
    val sni: String = "",
    val path: String,
    val user: String,
    val pass: String,
    val alpn: List<String> = listOf(MASQUE_ALPN_H2),
    val fingerprint: String = DEFAULT_MASQUE_FINGERPRINT,
    val userAgent: String = "",
    val remoteDns: List<String> = emptyList(),
    val dnsOptions: DnsOptions? = null
) {
    /** Server name to use: the SNI, or the server if the SNI is blank. */
    val effectiveServerName: String get() = sni.ifBlank { server }

    /**
     * True only when h2 is offered and h3 is not, so listOf("h2", "h3") gives false while the
     * default listOf("h2") gives true.
     */
    val usesHttp2: Boolean
        get() = MASQUE_ALPN_H2 in alpn && MASQUE_ALPN_H3 !in alpn

    val effectiveUserAgent: String
        get() = userAgent.ifBlank {
            // A blank user agent falls back to a name picked by fingerprint: ios maps to safari,
            // and any unlisted value yields chrome.
            when (fingerprint) {
                "firefox" -> "firefox"
                "safari" -> "safari"
                "ios" -> "safari"
                "edge" -> "edge"
                else -> "chrome"
            }
        }

    /** Never logs credentials. */
    override fun toString(): String = "MasqueParams($server:$port, h2=$usesHttp2, <credentials redacted>)"

    companion object {
        const val MASQUE_ALPN_H2 = "h2"
        const val MASQUE_ALPN_H3 = "h3"
        const val DEFAULT_MASQUE_FINGERPRINT = "firefox"
    }
}
