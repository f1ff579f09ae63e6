package com.brivofen.vpn

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectionConfig
import com.brivofen.data.server.MultiHopXrayConnection
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.server.XdriveConnectionInfo
import com.brivofen.data.workingset.OfflineConnection
import io.ktor.http.decodeURLQueryComponent

/**
 * Only "xray", in any letter case, selects XRAY; every other value falls back to HYSTERIA2.
 */
internal fun ServerConfigData.dialProtocol(): ConcreteProtocol = when {
    protocol.equals("xray", ignoreCase = true) -> ConcreteProtocol.XRAY
    else -> ConcreteProtocol.HYSTERIA2
}

internal fun ServerConfigData.toDialParams(dnsOptions: DnsOptions? = null): DialParams? {
    val conn = connection ?: return null
    // No usable host means there is nothing to dial.
    if (conn.effectiveHost.isNullOrBlank()) return null
    // This when is exhaustive over ConcreteProtocol, so a new enum constant will not compile until
    // it is given a branch here.
    return when (dialProtocol()) {
        ConcreteProtocol.XRAY,
        ConcreteProtocol.XRAY_XHTTP,
        ConcreteProtocol.XRAY_WHITELIST_BYPASS ->
            conn.takeIf { it.uuid != null }?.let { DialParams.Xray(it.toXrayParams(dnsOptions)) }
        ConcreteProtocol.HYSTERIA2 -> DialParams.Hysteria2(conn.toHysteria2Params(dnsOptions))
        // XRAY_XDRIVE has its own descriptor shape, mapped via [toXdriveParams].
        ConcreteProtocol.XRAY_XDRIVE -> null
        ConcreteProtocol.WEBSOCKET -> null
        // MASQUE configs are built by their own path.
        ConcreteProtocol.XRAY_MASQUE -> null
    }
}

internal fun OfflineConnection.toDialParams(): DialParams = when (this) {
    is OfflineConnection.XrayConnection -> DialParams.Xray(params, protocol)
    is OfflineConnection.Hysteria2Connection -> DialParams.Hysteria2(params)
}

internal fun ConnectionConfig.toXrayParams(dnsOptions: DnsOptions?): XrayParams {
    // Require a host resolved from either `server` (multi-hop wire
    // format) or `server_address` (single-hop).
    val host = effectiveHost
        ?: throw IllegalArgumentException("Xray config missing server address (neither `server` nor `server_address` set)")
    val portVal = port
    val uuidVal = uuid ?: throw IllegalArgumentException("Xray config missing uuid")
    // The local host is the resolved endpoint, and this.host is the config's host field. sni and
    // host fall back in opposite orders: with sni unset and host "cdn.example", both become
    // "cdn.example". With both unset, both become the endpoint.
    return XrayParams(
        serverAddress = host,
        serverPort = portVal,
        uuid = uuidVal,
        publicKey = publicKey ?: "",
        shortId = shortId ?: "",
        sni = sni ?: this.host ?: host,
        transport = XrayParams.normalizeTransport(transport),
        path = path ?: "/",
        host = this.host ?: sni ?: host,
        fingerprint = fingerprint ?: "chrome",
        flow = flow ?: "",
        dnsOptions = dnsOptions,
        mode = mode,
        security = security,
        xhttpExtra = extra
    )
}

/**
 * Map the serverconfig `xdrive: {...}` descriptor into [XdriveParams]. Mirrors
 * the Xray helper above; the per-leaf mapping is mechanical.
 */
internal fun XdriveConnectionInfo.toXdriveParams(dnsOptions: DnsOptions?): XdriveParams {
    return XdriveParams(
        uuid = uuid,
        encryption = encryption,
        s3Endpoint = s3.endpoint,
        s3Region = s3.region,
        s3Bucket = s3.bucket,
        s3AccessKey = s3.accessKey,
        s3SecretKey = s3.secretKey,
        remoteFolder = remoteFolder,
        tlsServerName = tls.serverName,
        pinnedCertSha256 = tls.pinnedCertSha256,
        segmentBytes = tuning.segmentBytes,
        pollIntervalMs = tuning.pollIntervalMs,
        maxPollIntervalMs = tuning.maxPollIntervalMs,
        concurrency = tuning.concurrency,
        sessionTtlSeconds = tuning.sessionTtlSeconds,
        dnsOptions = dnsOptions
    )
}

internal fun ConnectionConfig.toHysteria2Params(dnsOptions: DnsOptions?): Hysteria2Params {
    // Unlike the Xray mapping, a missing host gives an empty endpoint rather than an exception.
    // toDialParams has already rejected blank hosts before this is reached.
    val hy2Host = effectiveHost ?: ""
    return Hysteria2Params(
        serverAddress = hy2Host,
        serverPort = port,
        password = password ?: "",
        sni = sni ?: hy2Host,
        insecure = insecure,
        pinSha256 = pinSha256,
        dnsOptions = dnsOptions,
        serverPorts = effectiveServerPorts,
        hopInterval = hopInterval,
        hopIntervalMax = hopIntervalMax
    )
}

/**
 * Adapt the multi-hop Xray payload into the existing [XrayParams].
 */
internal fun MultiHopXrayConnection.toXrayParams(): XrayParams = XrayParams(
    serverAddress = server,
    serverPort = port,
    uuid = uuid,
    publicKey = publicKey,
    shortId = shortId ?: "",
    sni = sni ?: server,
    transport = XrayParams.normalizeTransport(transport),
    path = path ?: "/",
    host = host ?: sni ?: server,
    fingerprint = fingerprint ?: "chrome",
    flow = "",
    dnsOptions = null,
    serviceName = serviceName,
    mode = mode,
    security = security,
    xhttpExtra = extra
)

/**
 * Adapt the multi-hop payload into the existing [Hysteria2Params].
 * server_ports + hop intervals stay nullable so the bridge picks them up
 * only when the multi-hop server actually sent them.
 */
internal fun MultiHopConnectionConfig.toHysteria2Params(): Hysteria2Params = Hysteria2Params(
    serverAddress = serverAddress,
    serverPort = port,
    password = password,
    // Prefer the flat `sni` field, then the `sni=` query param of the
    // hysteria2_uri, then fall back to the endpoint host.
    sni = sni?.takeIf { it.isNotEmpty() }
        ?: extractSniFromUri(hysteria2Uri)
        ?: serverAddress,
    insecure = insecure,
    pinSha256 = pinSha256?.takeIf { it.isNotBlank() },
    serverPorts = serverPorts,
    hopInterval = hopInterval,
    hopIntervalMax = hopIntervalMax
)

/**
 * Pull the `sni` query param out of a hysteria2:// URI, URL-decoded. Returns
 * null when the URI is blank or carries no sni. Tolerant of trailing #name
 * fragments.
 */
internal fun extractSniFromUri(uri: String?): String? {
    if (uri.isNullOrEmpty()) return null
    // Any exception while splitting or URL-decoding makes the result null, so the caller falls
    // back to the endpoint.
    return runCatching {
        val queryString = uri.substringAfter("?", "").substringBefore("#")
        queryString.split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it.firstOrNull()?.equals("sni", ignoreCase = true) == true }
            ?.getOrNull(1)
            ?.let { it.decodeURLQueryComponent() }
            ?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}
