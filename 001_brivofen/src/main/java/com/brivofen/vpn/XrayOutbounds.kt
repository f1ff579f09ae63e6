package com.brivofen.vpn

import com.brivofen.json.JSONArray
import com.brivofen.json.JSONObject
import com.brivofen.json.JsonRaw
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builders for the xray-core *outbounds* JSON (the upstream / exit side):
 *
 *  - [buildVlessOutbound]      — VLESS + REALITY / TLS over raw, grpc or xhttp/splithttp
 *  - [buildHysteria2Outbound]  — HYSTERIA protocol v2
 *  - [buildSocksOutbound]      — a plain SOCKS upstream
 *  - [buildCarrierOutbound]    — tag "carrier" (freedom)
 *  - [buildXdriveOutbound]     — VLESS over the xdrive transport
 *  - [appendAuxOutbounds]      — "direct" (freedom), "dns-out" (dns) and "block" (blackhole)
 *
 * These are concerned only with how to DIAL the exit; routing of traffic to each outbound lives elsewhere.
 */
object XrayOutbounds {
    const val TAG_PROXY    = "proxy"
    const val TAG_ENTRY_HOP = "entry-hop"
    const val TAG_DIRECT   = "direct"
    const val TAG_DNS      = "dns-out"
    const val TAG_BLOCK    = "block"
    /** Tag of the freedom outbound built by [buildCarrierOutbound]. */
    const val TAG_CARRIER  = "carrier"

    // ─── Field-clamp bounds ─────────────────────────────────────────────────
    /** Smallest legal TCP/UDP port the builders will emit. */
    private const val MIN_PORT = 1
    /** Largest legal TCP/UDP port the builders will emit. */
    private const val MAX_PORT = 65535

    /** Default `udphop.interval` in seconds when the hop interval is missing or unparseable. */
    private const val DEFAULT_HOP_INTERVAL_SECONDS = 30

    /**
     * `xhttp_extra` JSON keys that the structured builder already emits and must own.
     * [putXhttpTuning] skips them so the share-link path/host/mode always win over a user supplying
     * `{"path": …}` (or `{"mode": …}`) in the extra blob, which would otherwise be put() AFTER and overwrite the correct
     * value.
     */
    private val XHTTP_BUILDER_OWNED_KEYS = setOf("path", "host", "mode")

    // ─── VLESS outbound ──────────────────────────────────────────────────────

    /**
     * `dialerProxyTag` non-null — sets `sockopt.dialerProxy` so the dial is routed through that
     * prior outbound.
     */
    fun buildVlessOutbound(
        tag:            String,
        params:         XrayParams,
        dialerProxyTag: String? = null,
    ): JSONObject = JSONObject().apply {
        put("protocol", "vless")
        put("tag", tag)
        put("settings", JSONObject().apply {
            put("address", params.serverAddress)
            put("port",    params.serverPort)
            put("id",      params.uuid)
            // An empty effective flow leaves the "flow" key out entirely rather than emitting "".
            effectiveFlowFor(params).takeIf { it.isNotEmpty() }?.let { put("flow", it) }
            put("encryption", "none")
        })
        put("streamSettings", buildVlessStreamSettings(params, dialerProxyTag))
    }

    /** The configured flow wins; otherwise raw transport defaults to Vision and the rest get no flow. */
    private fun effectiveFlowFor(params: XrayParams): String = when {
        params.flow.isNotEmpty()  -> params.flow
        // Vision is chosen only when no flow is configured. An explicit flow is used as-is even on
        // raw, and grpc/xhttp get no flow unless one is set.
        params.transport == "raw"  -> "xtls-rprx-vision"
        else                      -> ""
    }

    private fun effectiveFingerprintFor(params: XrayParams) = params.fingerprint

    private fun buildVlessStreamSettings(params: XrayParams, dialerProxyTag: String?): JSONObject =
        JSONObject().apply {
            put("network", xrayNetworkName(params.transport))
            // The REALITY branch never gets the alpn list or useSystemCA; those are only in
            // buildVlessTls.
            if (params.usesReality) {
                put("security", "reality")
                put("realitySettings", JSONObject().apply {
                    put("serverName",  params.sni)
                    put("publicKey",   params.publicKey)
                    put("shortId",     params.shortId)
                    put("fingerprint", effectiveFingerprintFor(params))
                    put("spiderX",     "")
                })
            } else {
                put("security", "tls")
                put("tlsSettings", buildVlessTls(params))
            }

            buildTransportSettings(params)?.let { (key, settings) -> put(key, settings) }

            // sockopt is added only when a dialer tag is given, so a null tag leaves the outbound
            // dialing directly.
            dialerProxyTag?.let {
                put("sockopt", JSONObject().apply { put("dialerProxy", it) })
            }
        }

    private fun buildVlessTls(params: XrayParams) = JSONObject().apply {
        put("serverName",    params.sni)
        put("fingerprint",   effectiveFingerprintFor(params))
        put("alpn",          listOf("h2", "http/1.1"))
        put("useSystemCA",   true)
    }

    private fun xrayNetworkName(transport: String): String =
        when (transport) {
            "raw" -> "raw"
            else  -> transport
        }

    private fun buildTransportSettings(params: XrayParams): Pair<String, JSONObject>? = when (params.transport) {
        "raw" -> null

        "grpc" -> {
            val grpcSettings = JSONObject()
            params.serviceName
                ?.trimStart('/')
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    grpcSettings.put("serviceName", it)
                    // This return leaves buildTransportSettings itself, not just the lambda, so a
                    // non-blank serviceName skips the path fallback below. "/svc" becomes "svc",
                    // while "/" or "  " falls through to the path.
                    return "grpcSettings" to grpcSettings
                }
            // The path fallback strips leading slashes too. "/tun" gives "tun", and an empty or
            // all-slash path gives "GunService".
            val fromPath = params.path.trimStart('/')
            grpcSettings.put("serviceName", fromPath.ifEmpty { "GunService" })
            "grpcSettings" to grpcSettings
        }

        "xhttp", "splithttp" -> "xhttpSettings" to JSONObject().apply {
            // The path is emitted even when empty, whereas a blank host and a blank or null mode
            // are omitted.
            put("path", params.path)
            if (params.host.isNotBlank()) put("host", params.host)
            params.mode?.takeIf { it.isNotBlank() }?.let { put("mode", it) }
            // This runs after path/host/mode are set. Because owned keys are skipped, the blob
            // cannot overwrite them whatever the order.
            putXhttpTuning(this, params.xhttpExtra)
        }

        else -> null
    }

    /**
     * Merge a user-supplied xhttp tuning blob (`XrayParams.xhttpExtra`) into the xhttpSettings
     * object. Keys the structured builder already owns ([XHTTP_BUILDER_OWNED_KEYS]: path/host/mode) are
     * dropped from the blob so they can't clobber them. Anything else passes through. Unparseable / non-object
     * blobs are ignored.
     */
    private fun putXhttpTuning(target: JSONObject, blob: String?) {
        val raw = blob?.trim().orEmpty()
        if (raw.isEmpty()) return
        // A blob that fails to parse or isn't a JSON object is dropped here.
        val parsed = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
            // The `as?` applies to the parse result, so a JSON array or primitive blob returns
            // here just like a parse failure.
            as? JsonObject ?: return
        // Only top-level keys are filtered. Owned key names nested deeper in the blob pass through
        // unchanged.
        parsed.forEach { (k, v) ->
            if (k !in XHTTP_BUILDER_OWNED_KEYS) target.put(k, toConfigValue(v))
        }
    }

    /**
     * Converts a [JsonElement] to the value shape the config [JSONObject] expects:
     *   * [JsonNull] → `null`.
     *   * string [JsonPrimitive] → its [String]; non-string primitives (number / boolean) → raw text
     *     wrapped in [JsonRaw], so they are emitted as real JSON values on serialize.
     *   * [JsonObject] → a nested [JSONObject] built from its entries (recursing via [toConfigValue]).
     *   * [JsonArray] → a [JSONArray] built from its elements.
     */
    private fun toConfigValue(el: JsonElement): Any? = when (el) {
        is JsonNull      -> null
        is JsonPrimitive -> if (el.isString) el.content else JsonRaw(el.content)
        is JsonObject    -> JSONObject().apply {
            el.forEach { (k, v) -> put(k, toConfigValue(v)) }
        }
        is JsonArray     -> JSONArray(el.map { toConfigValue(it) })
    }

    // ─── Hysteria2 outbound ──────────────────────────────────────────────────

    /** Hysteria2 outbound (protocol "hysteria", version 2) over TLS. */
    fun buildHysteria2Outbound(
        tag:            String,
        params:         Hysteria2Params,
        dialerProxyTag: String? = null,
    ): JSONObject = JSONObject().apply {
        put("protocol", "hysteria")
        put("tag",      tag)
        put("settings", JSONObject().apply {
            put("version", 2)
            put("address", params.serverAddress)
            put("port",    params.serverPort)
        })
        put("streamSettings", JSONObject().apply {
            put("network",  "hysteria")
            put("security", "tls")
            put("tlsSettings", buildHysteria2Tls(params))
            put("hysteriaSettings", JSONObject().apply {
                put("version", 2)
                put("auth",    params.password)
            })
            // portlist URIs get a concrete udphop mask instead of relying on generic range parsing.
            buildUdpHopMask(params)?.let { hop ->
                put("finalmask", JSONObject().apply {
                    // The udphop mask is the only entry in the udp list.
                    put("udp", JSONArray().apply { put(hop) })
                })
            }
            // sockopt is added only for a non-null tag, the same as in the VLESS builder.
            if (dialerProxyTag != null) {
                put("sockopt", JSONObject().apply { put("dialerProxy", dialerProxyTag) })
            }
        })
    }

    private fun buildHysteria2Tls(params: Hysteria2Params) = JSONObject().apply {
        put("serverName",  params.sni)
        put("useSystemCA", true)
        // A blank pin is omitted, matching how requiresUnsupportedInsecureTls treats it as absent.
        params.pinSha256?.takeIf { it.isNotBlank() }?.let {
            put("pinnedPeerCertSha256", it)
        }
    }

    /**
     * True when the params ask for insecure TLS without a usable `pinSha256`. Such a shape is
     * treated as unsupported for outbound building; cert pinning makes insecure moot.
     */
    fun requiresUnsupportedInsecureTls(params: Hysteria2Params): Boolean {
        // A blank pin counts as unpinned. Insecure plus a non-blank pin returns false, and
        // insecure is never written into the TLS settings by these builders.
        val pinned = !params.pinSha256.isNullOrBlank()
        return params.insecure && !pinned
    }

    private fun buildUdpHopMask(params: Hysteria2Params): JSONObject? {
        // A null, blank or all-invalid serverPorts yields no mask, leaving only the single
        // serverPort in settings.
        val portSpec = normalizePortHopSpec(params.serverPorts) ?: return null
        // A bad interval never rejects the hop mask; it only falls back to the default of 30.
        val interval = params.hopInterval?.let { parseSeconds(it) }
            ?: DEFAULT_HOP_INTERVAL_SECONDS
        return JSONObject().apply {
            put("type", "udphop")
            put("settings", JSONObject().apply {
                put("mode", "intervalLocal,intervalRemote")
                put("remotePorts", portSpec)
                put("interval", interval)
            })
        }
    }

    /** Keeps only valid comma-separated ports and `lo-hi` / `lo:hi` ranges, normalized to `lo-hi`. */
    private fun normalizePortHopSpec(spec: String?): String? {
        if (spec.isNullOrBlank()) return null
        return spec.split(',')
            .mapNotNull { token ->
                val trimmed = token.trim()
                if (trimmed.isEmpty()) return@mapNotNull null
                // The first '-' or ':' splits a range, so "20000:20010" becomes "20000-20010".
                // "-5" is dropped because its empty low side fails to parse, and "1-2-3" is
                // dropped because "2-3" is not an int.
                val sep = trimmed.indexOfFirst { it == '-' || it == ':' }
                if (sep < 0) {
                    val port = trimmed.toIntOrNull()
                    return@mapNotNull if (port != null && port in MIN_PORT..MAX_PORT) port.toString() else null
                }
                val lo = trimmed.substring(0, sep).toIntOrNull() ?: return@mapNotNull null
                val hi = trimmed.substring(sep + 1).toIntOrNull() ?: return@mapNotNull null
                // A reversed range such as "500-400" is dropped, not swapped. A one-port range
                // such as "443-443" is kept as written.
                if (lo !in MIN_PORT..MAX_PORT || hi !in MIN_PORT..MAX_PORT || hi < lo) {
                    null
                } else {
                    "$lo-$hi"
                }
            }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(",")
    }

    private fun parseSeconds(raw: String): Int? {
        val rawLower = raw.trim().lowercase()
        // One trailing 's' is removed after lowercasing, so "30s" and "30S" give 30. "1m", "0" and
        // "-5" give null, and the caller then uses DEFAULT_HOP_INTERVAL_SECONDS.
        val trailingStripped = rawLower.removeSuffix("s")
        return trailingStripped.toIntOrNull()?.takeIf { it > 0 }
    }

    // ─── SOCKS outbound ──────────────────────────────────────────────────────

    fun buildSocksOutbound(tag: String, host: String, port: Int): JSONObject = JSONObject().apply {
        put("protocol", "socks")
        put("tag",      tag)
        put("settings", JSONObject().apply {
            put("address", host)
            put("port",    port)
        })
    }

    // ─── carrier outbound (tag "carrier") ───────────────────────────────────
    // A plain freedom egress that other outbounds can dial through via sockopt dialerProxy.

    fun buildCarrierOutbound(): JSONObject = JSONObject().apply {
        put("protocol", "freedom")
        put("tag",      TAG_CARRIER)
        put("settings", JSONObject().apply {
            put("domainStrategy", "UseIPv4v6")
        })
    }

    // ─── XDRIVE outbound ─────────────────────────────────────────────────────

    /** Nominal port advertised in the VLESS settings. */
    private const val XDRIVE_NOMINAL_PORT = 443
    /** Mux concurrency of the XDRIVE outbound. */
    private const val XDRIVE_MUX_CONCURRENCY = 8

    /** VLESS outbound that routes through the xdrive transport, with mux enabled. */
    fun buildXdriveOutbound(tag: String, params: XdriveParams): JSONObject = JSONObject().apply {
        put("protocol", "vless")
        put("tag", tag)
        put("settings", JSONObject().apply {
            put("address", params.s3Host)
            // The port is always XDRIVE_NOMINAL_PORT, not taken from params.
            put("port",    XDRIVE_NOMINAL_PORT)
            put("id",      params.uuid)
            put("encryption", params.encryption)
        })
        put("mux", JSONObject().apply {
            put("enabled",     true)
            put("concurrency", XDRIVE_MUX_CONCURRENCY)
        })
        put("streamSettings", buildXdriveStreamSettings(params))
    }

    /**
     * `network:"xdrive"` + TLS + `xdriveSettings`. `xdriveSettings.secrets` is an array holding the
     * S3 credentials as a single JSON string.
     */
    private fun buildXdriveStreamSettings(params: XdriveParams): JSONObject = JSONObject().apply {
        put("network", "xdrive")
        put("security", "tls")
        put("tlsSettings", JSONObject().apply {
            put("serverName", params.effectiveServerName)
            put("fingerprint", "chrome")
            put("useSystemCA", true)
            params.pinnedCertSha256?.takeIf { it.isNotBlank() }?.let {
                put("pinnedPeerCertSha256", it)
            }
        })
        put("xdriveSettings", JSONObject().apply {
            put("service", "S3")
            put("remoteFolder", params.remoteFolder)
            // The credentials go in as one serialized JSON string inside the array, not as a
            // nested object.
            put("secrets", JSONArray().apply { put(xdriveS3SecretsJson(params)) })
            // Tuning — pass only positive values so xray applies its own defaults otherwise.
            if (params.segmentBytes      > 0) put("segmentBytes",      params.segmentBytes)
            if (params.pollIntervalMs    > 0) put("pollIntervalMs",    params.pollIntervalMs)
            if (params.maxPollIntervalMs > 0) put("maxPollIntervalMs", params.maxPollIntervalMs)
            if (params.concurrency       > 0) put("concurrency",       params.concurrency)
            if (params.sessionTtlSeconds > 0) put("sessionTtlSeconds", params.sessionTtlSeconds)
        })
        // domainStrategy "UseIPv4" restricts xray's own resolution for this dial to A records.
        put("sockopt", JSONObject().apply {
            put("domainStrategy", "UseIPv4")
        })
    }

    /** Builds the S3 secrets JSON string for `xdriveSettings.secrets`. */
    private fun xdriveS3SecretsJson(params: XdriveParams): String = JSONObject().apply {
        put("endpoint",  params.s3Endpoint)
        put("region",    params.s3Region)
        put("bucket",    params.s3Bucket)
        put("accessKey", params.s3AccessKey)
        put("secretKey", params.s3SecretKey)
    }.toString()

    // ─── aux outbounds ───────────────────────────────────────────────────────

    /** Adds freedom + dns-out + block aux outbounds to any config array. */
    fun appendAuxOutbounds(array: JSONArray) {
        // Each call appends all three outbounds again, so calling it twice on one array duplicates
        // the direct, dns-out and block tags.
        array.put(JSONObject().apply {
            put("protocol", "freedom")
            put("tag",      TAG_DIRECT)
            put("settings", JSONObject().apply {
                put("domainStrategy", "UseIPv4v6")
            })
        })
        array.put(JSONObject().apply {
            put("protocol", "dns")
            put("tag",      TAG_DNS)
        })
        array.put(JSONObject().apply {
            put("protocol", "blackhole")
            put("tag",      TAG_BLOCK)
        })
    }
}
