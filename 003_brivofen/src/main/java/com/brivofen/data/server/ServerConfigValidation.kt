/*
 * Prepares server configs for dialing and checks them. patchedAndValidated requires connection
 * data and fills a missing SNI from the hysteria2 URI. For Xray configs it also requires a uuid,
 * plus a public key when Reality is in use, and then returns a copy holding the patched
 * connection. MASQUE infos are checked separately by isDialable and requireDialable.
 */
package com.brivofen.data.server

import com.brivofen.vpn.XrayParams
import com.brivofen.vpn.extractSniFromUri

/** TCP port upper bound. */
private const val MAX_TCP_PORT = 65535

/**
 * Returns this config with hysteria2 dial facts filled from the URI (protocol defaults to
 * hysteria2 when absent) and, for Xray configs, checks that the dial-critical fields are present.
 */
fun ServerConfigData.patchedAndValidated(): ServerConfigData {
    val raw = connection
        ?: throw IllegalStateException("Server config has no connection data")
    // A null protocol is patched as hysteria2 here. Because null.equals("xray") is false, such a
    // config also skips the Xray checks below.
    val patched = if ((protocol ?: "hysteria2").equals("hysteria2", ignoreCase = true)) {
        raw.withUriDialFacts()
    } else {
        raw
    }
    if (protocol.equals("xray", ignoreCase = true)) {
        val uuidVal = patched.uuid
        if (uuidVal.isNullOrBlank()) {
            throw IllegalArgumentException("Xray config missing required field: uuid")
        }
        if (XrayParams.usesReality(patched.security)) {
            val publicKeyVal = patched.publicKey
            if (publicKeyVal.isNullOrBlank()) {
                // Reaching this line with a null security means usesReality accepted null, and the
                // message reports that.
                val securityPart = patched.security ?: "absent — treated as reality"
                throw IllegalArgumentException(
                    "Xray config missing required field: public_key (security=$securityPart)"
                )
            }
        }
    }
    return copy(connection = patched)
}

/** Takes the SNI from the hysteria2 URI when the config carries none. No-op without a URI. */
private fun ConnectionConfig.withUriDialFacts(): ConnectionConfig {
    if (hysteria2Uri.isNullOrEmpty()) return this
    // A non-empty config SNI wins, then the SNI taken from the URI, and finally the original
    // value. An empty SNI therefore stays empty when the URI yields none.
    val resolvedSni = sni?.takeIf { it.isNotEmpty() } ?: extractSniFromUri(hysteria2Uri) ?: sni
    return copy(
        sni = resolvedSni,
        serverPorts = effectiveServerPorts,
    )
}

/**
 * A MASQUE config is dialable when it has a server, a port in 1..65535, a path starting
 * with '/', basic credentials, and an alpn that offers h2 but not h3.
 */
fun MasqueConnectionInfo.isDialable(): Boolean =
    server.isNotBlank() &&
        port in 1..MAX_TCP_PORT &&
        path.startsWith('/') &&
        hasBasicCredentials() &&
        speaksHttp2()

/**
 * The IllegalArgumentException does not say which of the dialability checks failed.
 */
fun MasqueConnectionInfo.requireDialable(): MasqueConnectionInfo =
    if (isDialable()) {
        this
    } else {
        throw IllegalArgumentException("MASQUE config missing a required field")
    }

private fun MasqueConnectionInfo.hasBasicCredentials() =
    user.isNotBlank() && pass.isNotBlank()

private fun MasqueConnectionInfo.speaksHttp2() =
    "h2" in alpn && "h3" !in alpn
