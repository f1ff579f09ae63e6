package com.brivofen.data.server

import com.brivofen.vpn.XrayParams
import com.brivofen.vpn.extractSniFromUri

/**
 * Repairs recoverable cross-field config issues and validates required fields.
 * For Hysteria2, `sni` may be empty when the credential URI carries it inline.
 * For Xray, validates uuid and public_key (when security=reality).
 */
fun ServerConfigData.patchedAndValidated(): ServerConfigData {
    // Throws IllegalStateException when connection is null.
    val c = checkNotNull(connection) { "Server config has no connection data" }
    // A missing protocol is patched as Hysteria2, but the Xray check below reads the raw value, so
    // null skips it.
    val protocolName = protocol ?: "hysteria2"

    val patchedConnection = if (protocolName.equals("hysteria2", ignoreCase = true)) {
        c.withUriDialFacts()
    } else {
        c
    }

    if (protocol.equals("xray", ignoreCase = true)) {
        require(!patchedConnection.uuid.isNullOrBlank()) { "Xray config missing required field: uuid" }
        if (XrayParams.usesReality(patchedConnection.security)) {
            require(!patchedConnection.publicKey.isNullOrBlank()) {
                val s = patchedConnection.security ?: "absent — treated as reality"
                "Xray config missing required field: public_key (security=$s)"
            }
        }
    }

    return copy(connection = patchedConnection)
}

/**
 * Fills [sni] from the credential URI when the backend did not send it,
 * and pins the effective server ports.
 */
private fun ConnectionConfig.withUriDialFacts(): ConnectionConfig {
    // A null or empty URI returns the config unchanged, leaving serverPorts unpinned.
    val raw = hysteria2Uri ?: return this
    if (raw.isEmpty()) return this
    // A backend sni wins; if the URI yields none, the original value stays.
    val effectiveSni = if (!sni.isNullOrEmpty()) sni
    else extractSniFromUri(hysteria2Uri) ?: sni
    return copy(sni = effectiveSni, serverPorts = effectiveServerPorts)
}
