package com.brivofen.vpn

import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectResponse
import com.brivofen.data.server.ServerConfigData

/**
 * Protocol is matched case-insensitively against "xray"; any other value, including an empty one,
 * builds a Hysteria2 config.
 */
internal fun buildTunnelConfig(
    configData: ServerConfigData,
    connection: ConnectionConfig,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    warn: (String) -> Unit,
    debug: (String) -> Unit = {},
): String = if (configData.protocol.equals("xray", ignoreCase = true)) {
    // Logs both the normalized transport and the raw value sent by the backend.
    debug("building Xray (VLESS+Reality) config, transport=${XrayParams.normalizeTransport(connection.transport)} (backend raw=${connection.transport})")
    // No log callback is passed to the builder; only the debug line above records the transport.
    XrayConfig.buildXrayConfig(
        params = connection.toXrayParams(dnsOptions),
        geoAssets = geoAssets,
        log = null,
        siteBypass = siteBypass,
    )
} else {
    // A non-null serverPorts is reported as port hopping.
    debug("building Hysteria2 config (portHopping=${connection.serverPorts != null})")
    val params = connection.toHysteria2Params(dnsOptions)
    // Runs before the build, which still proceeds with normal certificate verification.
    warnIfInsecureTlsUnsupported(params, warn)
    XrayConfig.buildHysteria2Config(
        params = params,
        geoAssets = geoAssets,
        log = null,
        siteBypass = siteBypass,
    )
}

/**
 * Reports through [warn] when the server asks for insecure TLS without a `pin_sha256`.
 * The config is still built; the certificate is then verified normally.
 */
internal fun warnIfInsecureTlsUnsupported(params: Hysteria2Params, warn: (String) -> Unit) {
    if (XrayConfig.requiresUnsupportedInsecureTls(params)) {
        warn(
            "tls: ${params.serverAddress} asks for insecure TLS and sends no pin_sha256 — " +
                "Xray removed `allowInsecure`, so the certificate will be verified normally",
        )
    }
}

/**
 * Polymorphic multi-hop dispatch — detects the protocol from [response.protocol]
 * and routes to either the Xray or Hysteria2 multi-hop JSON builder. The
 * resulting config plus the entry peer's address are packaged into a
 * [MultiHopTunnelConfig] for the engine to consume.
 */
internal fun buildMultiHopTunnelConfig(
    response: MultiHopConnectResponse,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    debug: (String) -> Unit = {},
): MultiHopTunnelConfig =
    if (response.protocol.equals("xray", ignoreCase = true)) {
        // Entry is checked before exit, so when both are missing the error names the entry;
        // requireNotNull throws IllegalArgumentException.
        val entry = requireNotNull(response.entryXrayConnection) {
            "Xray multi-hop response missing entry_xray_connection"
        }.toXrayParams()
        val exit = requireNotNull(response.exitXrayConnection) {
            "Xray multi-hop response missing exit_xray_connection"
        }.toXrayParams()
        debug("multi-hop xray entry=${entry.serverAddress}:${entry.serverPort} exit=${exit.serverAddress}:${exit.serverPort}")
        // The exit params form the main config with the entry chained in through multiHop; the
        // reported peer address and port come from the entry, not the exit.
        MultiHopTunnelConfig(
            configJson = XrayConfig.buildXrayConfig(
                params = exit,
                geoAssets = geoAssets,
                log = null,
                siteBypass = siteBypass,
                multiHop = entry,
            ),
            entryPeerAddress = entry.serverAddress,
            entryPeerPort = entry.serverPort,
        )
    } else {
        // Hysteria2 reads entryConnection and exitConnection, never the Xray fields, even when
        // both are present.
        val entry = requireNotNull(response.entryConnection) {
            "Hysteria2 multi-hop response missing entry_connection"
        }.toHysteria2Params()
        val exit = requireNotNull(response.exitConnection) {
            "Hysteria2 multi-hop response missing exit_connection"
        }.toHysteria2Params()
        debug("multi-hop hy2 entry=${entry.serverAddress}:${entry.serverPort} exit=${exit.serverAddress}:${exit.serverPort}")
        MultiHopTunnelConfig(
            configJson = XrayConfig.buildHysteria2Config(
                params = exit,
                geoAssets = geoAssets,
                log = null,
                siteBypass = siteBypass,
                multiHop = entry,
            ),
            entryPeerAddress = entry.serverAddress,
            entryPeerPort = entry.serverPort,
        )
    }

/** Keeps the options as they are when [enabled]; otherwise clears the vault DNS setting. */
internal fun DnsOptions.withVaultDns(enabled: Boolean): DnsOptions =
    if (enabled) this else copy(vaultDns = null)
