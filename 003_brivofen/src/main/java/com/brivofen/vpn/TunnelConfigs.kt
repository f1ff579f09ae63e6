/*
 * Turns server connection data into tunnel config strings by choosing a protocol path and handing
 * converted params to XrayConfig builders. The single-hop path takes the Xray branch only for a
 * case-insensitive "xray" protocol and treats any other value as Hysteria2. MASQUE is gated on a
 * dialability check first. Multi-hop returns the exit config built through the entry params, along
 * with the entry's address and port.
 */
package com.brivofen.vpn

import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectResponse
import com.brivofen.data.server.ServerConfigData

// Builders for the single-hop Xray/Hysteria2 configs, the MASQUE config and
// the multi-hop entry + exit configs. For Hysteria2 they also warn when the
// server asks for TLS verification to be skipped, an option Xray no longer
// implements.

fun buildTunnelConfig(
    configData: ServerConfigData,
    connection: ConnectionConfig,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    warn: (String) -> Unit,
    debug: (String) -> Unit = {},
    // Route the payment host's traffic through the tunnel.
    paymentViaTunnel: Boolean = false,
): String =
    if (configData.protocol.equals("xray", ignoreCase = true)) {
        // The normalized transport is only logged here, with the raw backend value beside it so
        // the two can be compared.
        val transport = XrayParams.normalizeTransport(connection.transport)
        debug("building Xray (VLESS+Reality) config, transport=$transport (backend raw=${connection.transport ?: "null"})")
        XrayConfig.buildXrayConfig(
            connection.toXrayParams(dnsOptions),
            geoAssets,
            null,
            siteBypass,
            paymentViaTunnel = paymentViaTunnel,
        )
    } else {
        debug("building Hysteria2 config (portHopping=${connection.serverPorts != null})")
        // dnsOptions is applied during conversion here, so the warning check and the builder both
        // see the same params.
        val params = connection.toHysteria2Params(dnsOptions)
        // The warning is issued before the config is built, so it appears in the log ahead of any
        // builder output; it never blocks the build.
        warnIfInsecureTlsUnsupported(params, warn)
        XrayConfig.buildHysteria2Config(
            params,
            geoAssets,
            null,
            siteBypass,
            paymentViaTunnel = paymentViaTunnel,
        )
    }

/**
 * Warn when the server asks for insecure TLS (skip-verify) but pins nothing,
 * since Xray core removed `allowInsecure` and will keep strict verification.
 * Pinned configs verify properly, so they're left silent.
 */
fun warnIfInsecureTlsUnsupported(params: Hysteria2Params, warn: (String) -> Unit) {
    if (XrayConfig.requiresUnsupportedInsecureTls(params)) {
        warn(
            "tls: ${params.serverAddress} asks for insecure TLS and sends no pin_sha256 — " +
                "Xray removed `allowInsecure`, so the certificate will be verified normally",
        )
    }
}

/**
 * Build the MASQUE config, or null when the params can't be dialed as
 * MASQUE — blank server or credentials, a path not starting with '/', or
 * a transport other than HTTP/2.
 */
fun buildMasqueTunnelConfig(
    // [dnsOptions] is layered onto these params, matching the Xray/Hysteria2 paths.
    params: MasqueParams,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    debug: (String) -> Unit = {},
): String? {
    // All five conditions must hold. For example, path "masque" without a leading slash, or an
    // empty user, makes the whole check false.
    val dialable = params.server.isNotBlank() &&
        params.usesHttp2 &&
        params.path.startsWith('/') &&
        params.user.isNotBlank() &&
        params.pass.isNotBlank()
    // A null result tells the caller that no MASQUE config exists, as opposed to a failed build.
    if (!dialable) return null
    debug("building MASQUE config (h2, remoteDns=${params.remoteDns.size})")
    // copy overwrites any dnsOptions the params already carried with the argument, even when the
    // argument is null.
    return XrayConfig.buildMasqueConfig(
        params.copy(dnsOptions = dnsOptions),
        geoAssets,
        null,
        siteBypass,
    )
}

/**
 * Build the exit hop's Xray/Hysteria2 config from a multi-hop [response],
 * dialing in through the entry hop; [dnsOptions] is applied to the exit hop.
 * Throws [IllegalArgumentException] when the response lacks the entry or
 * exit connection for its protocol.
 */
fun buildMultiHopTunnelConfig(
    response: MultiHopConnectResponse,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    dnsOptions: DnsOptions? = null,
    debug: (String) -> Unit = {},
): MultiHopTunnelConfig {
    // Any protocol other than "xray" falls to the Hysteria2 branch, where missing entry or exit
    // connections fail the requireNotNull checks.
    return if (response.protocol.equals("xray", ignoreCase = true)) {
        // Entry params are converted without dnsOptions; only the exit hop receives them.
        val entryParams = requireNotNull(response.entryXrayConnection) {
            "Xray multi-hop response missing entry_xray_connection"
        }.toXrayParams()
        val exitParams = requireNotNull(response.exitXrayConnection) {
            "Xray multi-hop response missing exit_xray_connection"
        }.toXrayParams()
            .copy(dnsOptions = dnsOptions)
        debug(
            "multi-hop xray entry=${entryParams.serverAddress}:${entryParams.serverPort} " +
                "exit=${exitParams.serverAddress}:${exitParams.serverPort}",
        )
        // The entry params are passed as the final builder argument, and the entry's address and
        // port are also returned so the caller can reach the first hop.
        MultiHopTunnelConfig(
            XrayConfig.buildXrayConfig(
                exitParams,
                geoAssets,
                null,
                siteBypass,
                entryParams,
            ),
            entryParams.serverAddress,
            entryParams.serverPort,
        )
    } else {
        val entryParams = requireNotNull(response.entryConnection) {
            "Hysteria2 multi-hop response missing entry_connection"
        }.toHysteria2Params()
        val exitParams = requireNotNull(response.exitConnection) {
            "Hysteria2 multi-hop response missing exit_connection"
        }.toHysteria2Params()
            .copy(dnsOptions = dnsOptions)
        debug(
            "multi-hop hy2 entry=${entryParams.serverAddress}:${entryParams.serverPort} " +
                "exit=${exitParams.serverAddress}:${exitParams.serverPort}",
        )
        // This mirrors the Xray branch, using Hysteria2 params for both hops.
        MultiHopTunnelConfig(
            XrayConfig.buildHysteria2Config(
                exitParams,
                geoAssets,
                null,
                siteBypass,
                entryParams,
            ),
            entryParams.serverAddress,
            entryParams.serverPort,
        )
    }
}
