package com.brivofen.data.workingset

import com.brivofen.vpn.Hysteria2Params
import com.brivofen.vpn.XrayParams
import io.ktor.http.decodeURLQueryComponent

/**
 * Parsers and formatters for the `hysteria2://…` and `vless://…` share URIs in
 * a working-set.
 *
 * Parsing is lenient: an unparseable share yields null rather than throwing.
 */

private const val HYSTERIA2_SCHEME = "hysteria2"
private const val VLESS_SCHEME = "vless"
private const val SCHEME_SEPARATOR = "://"
private const val DEFAULT_PORT = 443
private const val MIN_PORT = 1
private const val MAX_PORT = 65535
private const val DEFAULT_PATH = "/"
private const val DEFAULT_FINGERPRINT = "chrome"

// `insecure` and its alias `allowInsecure` both turn certificate verification off.
private const val QUERY_INSECURE = "insecure"
private const val QUERY_INSECURE_ALIAS = "allowinsecure"

// Query keys are lowercased while parsing, so `pinSHA256` and `pinsha256` both
// match this key.
private const val QUERY_PIN_SHA256 = "pinsha256"

private data class UriParts(
    val userInfo: String,
    val host: String,
    val portSpec: String,
    val query: Map<String, String>,
)

/**
 * Parses a `hysteria2://password@host:port/?query#label` URI. Returns null for
 * anything this app cannot dial: missing host/password or an invalid port.
 */
fun parseHysteria2Uri(uri: String): Hysteria2Params? {
    val parts = splitUri(uri, HYSTERIA2_SCHEME) ?: return null
    val password = percentDecode(parts.userInfo).takeIf { it.isNotEmpty() } ?: return null
    val port = resolvePort(parts.portSpec) ?: return null
    /**
     * A list or range in the authority becomes the hopping spec, but an explicit `mport` query
     * value takes precedence.
     */
    val authorityPorts = parts.portSpec.takeIf { it.contains(',') || it.contains('-') }
    return Hysteria2Params(
        serverAddress = parts.host,
        serverPort = port,
        password = password,
        sni = parts.query["sni"]?.takeIf { it.isNotBlank() } ?: parts.host,
        insecure = isEnabled(parts.query[QUERY_INSECURE] ?: parts.query[QUERY_INSECURE_ALIAS]),
        pinSha256 = parts.query[QUERY_PIN_SHA256]?.takeIf { it.isNotBlank() },
        serverPorts = parts.query["mport"]?.takeIf { it.isNotBlank() } ?: authorityPorts,
    )
}

/**
 * Parses a `vless://uuid@host:port/?query#label` URI.
 * Returns null for anything missing a uuid/host, carrying a Reality handshake
 * with no `pbk`, or using a transport this app can't dial.
 */
fun parseVlessUri(uri: String): XrayParams? {
    val parts = splitUri(uri, VLESS_SCHEME) ?: return null
    val uuid = percentDecode(parts.userInfo).takeIf { it.isNotBlank() } ?: return null
    val security = parts.query["security"]?.takeIf { it.isNotBlank() }
    val publicKey = parts.query["pbk"]?.takeIf { it.isNotBlank() }
    // An empty public key cannot complete a Reality handshake, so such nodes are dropped.
    if (XrayParams.usesReality(security) && publicKey == null) return null
    val port = resolvePort(parts.portSpec) ?: return null
    val sni = parts.query["sni"]?.takeIf { it.isNotBlank() } ?: parts.host
    val transport = XrayParams.normalizeTransport(parts.query["type"]?.lowercase())
    if (!XrayParams.isSupportedTransport(transport)) return null
    return XrayParams(
        serverAddress = parts.host,
        serverPort = port,
        uuid = uuid,
        // A missing `pbk` only gets this far for non-Reality nodes, where the
        // empty key is never used.
        publicKey = publicKey.orEmpty(),
        shortId = parts.query["sid"].orEmpty(),
        sni = sni,
        transport = transport,
        path = parts.query["path"]?.takeIf { it.isNotBlank() } ?: DEFAULT_PATH,
        host = parts.query["host"]?.takeIf { it.isNotBlank() } ?: sni,
        fingerprint = parts.query["fp"]?.takeIf { it.isNotBlank() } ?: DEFAULT_FINGERPRINT,
        // Whatever's in the URI is passed through verbatim.
        flow = parts.query["flow"].orEmpty(),
        // Only meaningful for grpc; not gated on "type=grpc" here.
        serviceName = parts.query["servicename"]?.takeIf { it.isNotBlank() },
        mode = parts.query["mode"]?.takeIf { it.isNotBlank() },
        security = security,
        xhttpExtra = parts.query["extra"]?.takeIf { it.isNotBlank() },
    )
}

/**
 * Serializes a ticket-derived config (password + host/port/SNI/mport/pin SPKI)
 * into a self-contained `hysteria2://…` share URI.
 *
 * `pinSha256`, when present and non-blank, is emitted as the `pinSHA256`
 * parameter verbatim, independently of [insecure].
 */
fun buildColdHysteria2Uri(
    ticket: String,
    host: String,
    port: Int,
    sni: String?,
    mport: String?,
    insecure: Boolean,
    pinSha256: String? = null,
): String {
    val queryParams = buildList {
        if (insecure) add("$QUERY_INSECURE=1")
        sni?.takeIf { it.isNotBlank() }?.let { add("sni=$it") }
        mport?.takeIf { it.isNotBlank() }?.let { add("mport=$it") }
        // The parser lowercases keys, so this matches QUERY_PIN_SHA256.
        pinSha256?.takeIf { it.isNotBlank() }?.let { add("pinSHA256=$it") }
    }
    val query = if (queryParams.isEmpty()) "" else "?${queryParams.joinToString("&")}"
    // Any host containing ':' is treated as IPv6 and bracketed, so "::1" becomes "[::1]:443" and
    // splitHostPort can read it back.
    val authority = if (host.contains(':')) "[$host]" else host
    // The ticket and query values are inserted without percent-encoding, so they must already be
    // URI-safe.
    return "$HYSTERIA2_SCHEME://$ticket@$authority:$port/${query}"
}

private fun splitUri(uri: String, scheme: String): UriParts? {
    val trimmed = uri.trim()
    val prefix = "$scheme$SCHEME_SEPARATOR"
    if (!trimmed.startsWith(prefix, ignoreCase = true)) return null
    // Drop the #fragment (the human-readable node label) before anything else.
    val body = trimmed.substring(prefix.length).substringBefore('#')
    // With the label already gone, a '?' inside it cannot start the query; no '?' gives an empty
    // query.
    val queryString = body.substringAfter('?', "")
    // Anything after the first '/' or '?' is not part of the authority, so a path is ignored.
    val authority = body.substringBefore('?').substringBefore('/')
    // The last '@' is used, so an unescaped '@' inside the password or uuid stays in the userinfo.
    val separator = authority.lastIndexOf('@')
    // A negative index means no '@' and zero means an empty userinfo; both reject the URI.
    if (separator <= 0) return null
    val hostPort = authority.substring(separator + 1)
    val (host, portSpec) = splitHostPort(hostPort) ?: return null
    if (host.isBlank()) return null
    return UriParts(
        userInfo = authority.substring(0, separator),
        host = host,
        portSpec = portSpec,
        query = parseQuery(queryString),
    )
}

private fun splitHostPort(hostPort: String): Pair<String, String>? {
    // Bracketed IPv6: `[::1]` or `[::1]:443`.
    if (hostPort.startsWith('[')) {
        val close = hostPort.indexOf(']')
        if (close < 0) return null
        // For `[::1]` the port spec is empty, so the default port applies; text after ']' other
        // than ":port" fails port parsing.
        return hostPort.substring(1, close) to hostPort.substring(close + 1).removePrefix(":")
    }
    val colon = hostPort.lastIndexOf(':')
    // More than one ':' without brackets is a bare IPv6 address with no port.
    val isBareIpv6 = hostPort.indexOf(':') != colon
    // An empty port spec here also falls back to the default port.
    if (colon < 0 || isBareIpv6) return hostPort to ""
    return hostPort.substring(0, colon) to hostPort.substring(colon + 1)
}

private fun parseQuery(query: String): Map<String, String> {
    val values = linkedMapOf<String, String>()
    for (pair in query.split('&')) {
        if (pair.isEmpty()) continue
        // A pair without '=' keeps the whole pair as its key and an empty value, so a bare
        // `insecure` reads as disabled.
        val key = pair.substringBefore('=').lowercase()
        val value = pair.substringAfter('=', "")
        // First occurrence of a key wins.
        if (key.isNotEmpty() && !values.containsKey(key)) values[key] = percentDecode(value)
    }
    return values
}

fun percentDecode(value: String): String =
    runCatching { value.decodeURLQueryComponent() }.getOrDefault(value)

private fun resolvePort(portSpec: String): Int? {
    // A missing port is not an error; "host" alone dials 443.
    if (portSpec.isEmpty()) return DEFAULT_PORT
    // For a port list or range, the first port is the one dialed.
    val port = portSpec.substringBefore(',').substringBefore('-').toIntOrNull()
    // Ports such as 0 or 70000 give null, which rejects the whole URI.
    return port?.takeIf { it in MIN_PORT..MAX_PORT }
}

/**
 * Whether an `insecure`/`allowInsecure` query value turns certificate
 * verification off — accepts `1`, and `t`/`true` in any casing.
 */
private fun isEnabled(value: String?): Boolean =
    value == "1" || value.equals("t", ignoreCase = true) || value.equals("true", ignoreCase = true)
