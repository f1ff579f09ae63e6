/*
 * Assembles Xray-core outbound entries as com.brivofen.json JSONObject trees from parsed parameter
 * objects (XrayParams, Hysteria2Params, XdriveParams, MasqueParams). Each public builder returns a
 * new object with protocol, tag, settings and a streamSettings subtree. Private helpers supply the
 * TLS block, the transport slot and the port-hop mask. A non-null dialerProxyTag on the VLESS and
 * Hysteria2 builders adds streamSettings.sockopt.dialerProxy, so that outbound dials through the
 * outbound carrying that tag. The object holds only constants, so calls need no order, and
 * appendAuxOutbounds is the one method that changes a caller's data.
 */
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
 * Pure builders for Xray-core `outbounds[]` entries.
 *
 * Proxy-side outbound shapes + fixed auxiliary outbounds:
 *  - **VLESS** (REALITY or TLS) with an optional dialerProxy chain.
 *  - **Hysteria2** (`protocol: hysteria` / `network: hysteria` /
 *    `streamSettings.hysteriaSettings`), with optional UDP port hopping.
 *  - **SOCKS5** (trivial; used for the entry-hop carrier in 2-hop mode).
 *  - **Carrier** (`freedom` protocol with `sockopt.domainStrategy: "UseIPv4v6"`).
 *  - **xdrive** (`protocol: vless`, `network: xdrive`) carried over S3 storage.
 *  - **MASQUE** (`protocol: masque`) with TLS stream settings.
 *  - **direct / dns-out / block** fixed auxiliaries.
 */
object XrayOutbounds {

    /**
     * Fixed tag strings. TAG_CARRIER, TAG_DIRECT, TAG_DNS and TAG_BLOCK are written by the
     * builders below. TAG_PROXY and TAG_ENTRY_HOP are not written here, because the VLESS,
     * Hysteria2, SOCKS, xdrive and MASQUE builders take their tag from the tag argument.
     */
    const val TAG_PROXY: String = "proxy"
    const val TAG_ENTRY_HOP: String = "entry-hop"
    const val TAG_DIRECT: String = "direct"
    const val TAG_DNS: String = "dns-out"
    const val TAG_BLOCK: String = "block"
    const val TAG_CARRIER: String = "carrier"

    /**
     * Inclusive bounds that every single port and every range endpoint must meet in
     * normalizePortHopSpec.
     */
    private const val MIN_PORT = 1
    private const val MAX_PORT = 65535
    /**
     * Hop interval in seconds, used when hopInterval is null or parseSeconds rejects it.
     */
    private const val DEFAULT_HOP_INTERVAL_SECONDS = 30

    /** Keys [XrayParams.xhttpExtra] may NOT override — the builder sets these from the
     *  parsed params ([XrayParams.path] / host / mode), so a tuning blob carrying any
     *  of them is dropped rather than allowed to silently redirect the transport. */
    private val XHTTP_BUILDER_OWNED_KEYS = setOf("path", "host", "mode")

    // ── VLESS outbound ────────────────────────────────────────────────────

    /**
     * VLESS `proxy` outbound. When [dialerProxyTag] is set (2-hop mode),
     * `streamSettings.sockopt.dialerProxy` chains this outbound through the named
     * underlying outbound (typically [TAG_ENTRY_HOP]).
     *
     * Single-hop: pass `null` and the field is omitted entirely.
     */
    fun buildVlessOutbound(
        tag: String,
        params: XrayParams,
        dialerProxyTag: String? = null,
    ): JSONObject = JSONObject().apply {
        put("protocol", "vless")
        put("tag", tag)
        put("settings", JSONObject().apply {
            put("address", params.serverAddress)
            put("port", params.serverPort)
            put("id", params.uuid)
            // With an empty flow and transport raw, this gives xtls-rprx-vision. With an empty
            // flow and grpc, it gives an empty string, so the flow key is left out rather than
            // written blank.
            val effectiveFlow = effectiveFlowFor(params)
            if (effectiveFlow.isNotEmpty()) put("flow", effectiveFlow)
            // VLESS encryption is always none in this builder.
            put("encryption", "none")
        })
        // The dialerProxy tag is passed down to the stream settings, which is the only place
        // sockopt is written for VLESS.
        put("streamSettings", buildVlessStreamSettings(params, dialerProxyTag))
    }

    /**
     * Uses the explicit flow when present; otherwise the `raw` transport gets the
     * Vision flow and every other transport gets none.
     */
    private fun effectiveFlowFor(params: XrayParams): String =
        params.flow.ifEmpty { if (params.transport == "raw") "xtls-rprx-vision" else "" }

    /**
     * The fingerprint is passed through unchanged. The REALITY and TLS blocks both read it here,
     * so they always emit the same value.
     */
    private fun effectiveFingerprintFor(params: XrayParams): String =
        params.fingerprint

    private fun buildVlessStreamSettings(
        params: XrayParams,
        dialerProxyTag: String?,
    ): JSONObject = JSONObject().apply {
        // Transport names pass through unchanged, so network always equals params.transport, even
        // for transports that get no settings slot.
        put("network", xrayNetworkName(params.transport))
        // REALITY and plain TLS are exclusive: usesReality decides whether realitySettings or
        // tlsSettings is emitted, never both.
        if (params.usesReality) {
            put("security", "reality")
            put("realitySettings", JSONObject().apply {
                put("serverName", params.sni)
                put("publicKey", params.publicKey)
                put("shortId", params.shortId)
                put("fingerprint", effectiveFingerprintFor(params))
                // spiderX is always an empty string and is not read from params.
                put("spiderX", "")
            })
        } else {
            put("security", "tls")
            put("tlsSettings", buildVlessTls(params))
        }
        // The transport slot and sockopt splice in only when this slot carries a
        // transport with settings or a dialerProxy chain.
        buildTransportSettings(params)?.let { (slotName, slot) ->
            put(slotName, slot)
        }
        // Null means single hop and leaves sockopt out. Any non-null string, even an empty one, is
        // written as the dialerProxy value.
        if (dialerProxyTag != null) {
            put("sockopt", JSONObject().apply { put("dialerProxy", dialerProxyTag) })
        }
    }

    /**
     * Non-reality TLS wrapper, paired with [buildTransportSettings] in the
     * stream-settings slot. ALPN is pinned to `h2,http/1.1`.
     */
    private fun buildVlessTls(params: XrayParams): JSONObject = JSONObject().apply {
        put("serverName", params.sni)
        put("fingerprint", effectiveFingerprintFor(params))
        // ALPN is fixed here rather than read from params, so every non-REALITY VLESS outbound
        // offers h2 and then http/1.1.
        put("alpn", listOf("h2", "http/1.1"))
    }

    /**
     * Identity mapping: every value, raw included, comes back unchanged.
     */
    private fun xrayNetworkName(transport: String): String = when (transport) {
        "raw" -> "raw"
        else -> transport
    }

    /**
     * Maps the parsed XrayParams.transport into the matching xray-core
     * `streamSettings.<slot>` JSON object. Returns `(slot-name, slot-json)` or null when
     * the transport needs no slot (raw TCP) or is not handled.
     */
    private fun buildTransportSettings(params: XrayParams): Pair<String, JSONObject>? =
        when (params.transport) {
            "raw" -> null
            "grpc" -> JSONObject().apply {
                // Precedence is a non-blank serviceName with leading slashes stripped, then the
                // path with leading slashes stripped, then GunService. With serviceName null, path
                // /tun gives tun and path / strips to empty and gives GunService. A serviceName
                // made only of slashes strips to blank and falls back to the path.
                val svc = params.serviceName?.trimStart('/')?.takeIf { it.isNotBlank() }
                    ?: params.path.trimStart('/').ifEmpty { "GunService" }
                put("serviceName", svc)
            }.let { "grpcSettings" to it }
            "xhttp", "splithttp" -> JSONObject().apply {
                // The path is written as is, leading slash kept, unlike the gRPC branch. Host and
                // mode are added only when non-blank.
                put("path", params.path)
                if (params.host.isNotBlank()) put("host", params.host)
                params.mode?.takeIf { it.isNotBlank() }?.let { put("mode", it) }
                // Tuning is spliced in after path, host and mode, but it never replaces them
                // because putXhttpTuning skips those keys.
                putXhttpTuning(this, params.xhttpExtra)
            }.let { "xhttpSettings" to it }
            else -> null
        }

    /**
     * Splice the xray-side `extra` tuning blob into the emitted `xhttpSettings` object,
     * verbatim. Builder-owned keys ([XHTTP_BUILDER_OWNED_KEYS]) are skipped so `extra`
     * can never override the path/host/mode the parser already extracted. No-op for a
     * blank blob or one that is not a JSON object.
     */
    private fun putXhttpTuning(target: JSONObject, blob: String?) {
        // Null, empty and whitespace-only blobs all reduce to an empty string and return before
        // any parsing.
        val raw = blob?.trim().orEmpty()
        if (raw.isEmpty()) return
        // Malformed JSON becomes null through runCatching, and a valid array or primitive fails
        // the JsonObject cast. Both cases return without touching target, so the blob [1,2] is
        // valid JSON but adds nothing.
        val tuning = runCatching {
            Json.Default.parseToJsonElement(raw)
        }.getOrNull() as? JsonObject ?: return
        for ((key, jsonEl) in tuning) {
            if (key in XHTTP_BUILDER_OWNED_KEYS) continue
            // For the blob {"path":"/x","a":"1","b":2}, path is dropped, a is copied as the string
            // 1 and b as the converted number 2. A key already present in target and not
            // builder-owned is overwritten.
            target.put(key, toConfigValue(jsonEl))
        }
    }

    /** kotlinx.serialization [JsonElement] → our [com.brivofen.json] builder value. */
    private fun toConfigValue(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonPrimitive -> if (el.isString) el.content else JsonRaw(el.content)
        is JsonObject -> JSONObject().apply {
            // Objects and arrays recurse, so nesting of any depth is rebuilt in builder types.
            // Non-string primitives such as 42 or true become JsonRaw holding their literal text,
            // while string primitives become plain String content.
            for ((k, v) in el) put(k, toConfigValue(v))
        }
        is JsonArray -> JSONArray(el.map { toConfigValue(it) })
    }

    // ── Hysteria2 outbound ────────────────────────────────────────────────

    /**
     * Hysteria2 client outbound in xray-core's `protocol: hysteria` /
     * `network: hysteria` / `version: 2` slot.
     *
     * `streamSettings.hysteriaSettings.auth` carries the auth password. Optional
     * `streamSettings.finalmask` adds port-hopping when the params carry a
     * multi-port spec (see [normalizePortHopSpec]).
     */
    fun buildHysteria2Outbound(
        tag: String,
        params: Hysteria2Params,
        dialerProxyTag: String? = null,
    ): JSONObject = JSONObject().apply {
        put("protocol", "hysteria")
        put("tag", tag)
        put("settings", JSONObject().apply {
            // The version is written both here and in hysteriaSettings, both times as the integer
            // 2.
            put("version", 2)
            put("address", params.serverAddress)
            put("port", params.serverPort)
        })
        put("streamSettings", JSONObject().apply {
            put("network", "hysteria")
            put("security", "tls")
            put("tlsSettings", buildHysteria2Tls(params))
            put("hysteriaSettings", JSONObject().apply {
                put("version", 2)
                // The password is written as auth verbatim, with no encoding applied here.
                put("auth", params.password)
            })
            // finalmask is added only when serverPorts normalizes to at least one valid entry.
            // Otherwise only settings.port is emitted.
            buildUdpHopMask(params)?.let { hop ->
                put("finalmask", JSONObject().apply {
                    // udp is an array holding the single udphop entry.
                    put("udp", JSONArray().put(hop))
                })
            }
            if (dialerProxyTag != null) {
                put("sockopt", JSONObject().apply { put("dialerProxy", dialerProxyTag) })
            }
        })
    }

    private fun buildHysteria2Tls(params: Hysteria2Params): JSONObject = JSONObject().apply {
        put("serverName", params.sni)
        // A null or blank pin is omitted. No insecure flag is ever written, so params with
        // insecure set and no pin still produce a TLS block without one, and
        // requiresUnsupportedInsecureTls reports that case.
        params.pinSha256?.takeIf { it.isNotBlank() }?.let {
            put("pinnedPeerCertSha256", it)
        }
    }

    /**
     * True when the params request an insecure TLS handshake (`insecure`) without a
     * certificate pin to put in its place; the outbound builder has no way to emit
     * such a handshake.
     */
    fun requiresUnsupportedInsecureTls(params: Hysteria2Params): Boolean =
        params.insecure && params.pinSha256.isNullOrBlank()

    /**
     * UDP port-hopping mask using xray-core's dialer-side `finalmask` → `udp` → `udphop`
     * shape. Returns null when the port spec is absent or doesn't normalize to a valid one.
     *
     * The hop interval is parsed to integer seconds (`"30s"` → 30), defaulting to
     * [DEFAULT_HOP_INTERVAL_SECONDS].
     */
    private fun buildUdpHopMask(params: Hysteria2Params): JSONObject? {
        val ports = normalizePortHopSpec(params.serverPorts) ?: return null
        // 30s gives 30 and 45 gives 45. The values 0s and 1m fail parseSeconds and give the
        // default 30, as does a null hopInterval.
        val interval = params.hopInterval?.let { parseSeconds(it) } ?: DEFAULT_HOP_INTERVAL_SECONDS
        return JSONObject().apply {
            put("type", "udphop")
            put("settings", JSONObject().apply {
                // The mode is a fixed string, not taken from params.
                put("mode", "intervalLocal,intervalRemote")
                put("remotePorts", ports)
                put("interval", interval)
            })
        }
    }

    /**
     * Validates a port-hop spec before feeding it to the Hysteria2 outbound.
     * Accepts comma-separated single ports and `lo-hi` / `lo:hi` ranges; ranges are
     * emitted as `lo-hi`. Each port must be in [MIN_PORT..MAX_PORT] and ranges must be
     * `lo<=hi`. Drops invalid entries silently; returns null when none remain.
     */
    private fun normalizePortHopSpec(spec: String?): String? {
        // A null or blank spec returns null here, so no finalmask is added.
        if (spec.isNullOrBlank()) return null
        val expanded = spec.split(',')
            .mapNotNull { token ->
                val t = token.trim()
                if (t.isEmpty()) null
                else {
                    // The first - or : splits a token, so a leading minus counts as a separator.
                    // For -5, lo is empty, fails toIntOrNull and the token is dropped. For 1-2-3,
                    // hi is 2-3, which is not a number.
                    val separator = t.indexOfFirst { it == '-' || it == ':' }
                    when {
                        separator < 0 -> {
                            val p = t.toIntOrNull()
                            // A single port is re-rendered from the parsed int, so 0443 becomes
                            // 443.
                            if (p != null && p in MIN_PORT..MAX_PORT) p.toString() else null
                        }
                        else -> {
                            val lo = t.substring(0, separator).toIntOrNull()
                            val hi = t.substring(separator + 1).toIntOrNull()
                            // A range with lo equal to hi passes, so 500:500 becomes 500-500.
                            if (lo == null || hi == null) null
                            else if (lo < MIN_PORT || lo > MAX_PORT || hi < MIN_PORT || hi > MAX_PORT || hi < lo) null
                            else "$lo-$hi"
                        }
                    }
                }
            }
        // Tracing 443, 20000:20010, 70000, 5-3: 443 stays, 20000:20010 becomes 20000-20010, 70000
        // is above MAX_PORT and 5-3 has hi below lo. The result is 443,20000-20010, and an input
        // where nothing survives returns null.
        return if (expanded.isEmpty()) null else expanded.joinToString(",")
    }

    /** Parse `"30s"` → 30. Returns null unless the token is a positive integer. */
    private fun parseSeconds(raw: String): Int? {
        // Only one trailing s is removed after trimming and lowercasing, so 30S gives 30. Other
        // units fail: 1m is not a number, and 500ms becomes 500m.
        val core = raw.trim().lowercase().removeSuffix("s")
        // Zero and negative values are rejected, so 0s falls back to the default interval.
        return core.toIntOrNull()?.takeIf { it > 0 }
    }

    // ── SOCKS5 outbound (entry-hop carrier) ───────────────────────────────

    /**
     * Generic SOCKS5 `protocol: "socks"` outbound. Used in 2-hop mode for the
     * entry-hop carrier.
     */
    fun buildSocksOutbound(tag: String, host: String, port: Int): JSONObject = JSONObject().apply {
        put("protocol", "socks")
        put("tag", tag)
        // No credentials are written, only address and port.
        put("settings", JSONObject().apply {
            put("address", host)
            put("port", port)
        })
    }

    // ── Carrier outbound ──────────────────────────────────────────────────

    /**
     * The `tag: "carrier"` `freedom` outbound.
     */
    fun buildCarrierOutbound(): JSONObject = JSONObject().apply {
        put("protocol", "freedom")
        put("tag", TAG_CARRIER)
        // The carrier shares freedomStreamSettings with the direct outbound, so both use
        // UseIPv4v6.
        put("streamSettings", freedomStreamSettings())
    }

    /** `sockopt` with `domainStrategy: "UseIPv4v6"` for `freedom` outbounds. */
    private fun freedomStreamSettings(): JSONObject =
        JSONObject().apply {
            put("sockopt", JSONObject().apply {
                put("domainStrategy", "UseIPv4v6")
            })
        }

    // ── xdrive outbound ───────────────────────────────────────────────────

    /**
     * `protocol: "vless"` `network: "xdrive"` outbound.
     *
     * `streamSettings.xdriveSettings` carries the S3 credentials + cadence
     * overrides; `mux` is enabled with [XDRIVE_MUX_CONCURRENCY].
     */
    fun buildXdriveOutbound(tag: String, params: XdriveParams): JSONObject = JSONObject().apply {
        put("protocol", "vless")
        put("tag", tag)
        put("settings", JSONObject().apply {
            // The outbound address is the S3 host; the xdrive endpoint and
            // credentials ride [streamSettings.xdriveSettings].
            put("address", params.s3Host)
            // The port is always the constant 443, not taken from params.
            put("port", XDRIVE_NOMINAL_PORT)
            put("id", params.uuid)
            // Unlike the VLESS builder, encryption comes from params and no flow key is written.
            put("encryption", params.encryption)
        })
        // Mux is always enabled for xdrive, with concurrency 8.
        put("mux", JSONObject().apply {
            put("enabled", true)
            put("concurrency", XDRIVE_MUX_CONCURRENCY)
        })
        put("streamSettings", buildXdriveStreamSettings(params))
    }

    private fun buildXdriveStreamSettings(params: XdriveParams): JSONObject = JSONObject().apply {
        put("network", NETWORK_XDRIVE)
        put("security", "tls")
        put("tlsSettings", JSONObject().apply {
            put("serverName", params.effectiveServerName)
            // The fingerprint is fixed to chrome whatever the params hold.
            put("fingerprint", "chrome")
            // Pinned peer certificate hash, omitted when absent or blank.
            params.pinnedCertSha256?.takeIf { it.isNotBlank() }?.let {
                put("pinnedPeerCertSha256", it)
            }
        })
        put("xdriveSettings", JSONObject().apply {
            put("service", "S3")
            put("remoteFolder", params.remoteFolder)
            put("secrets", JSONArray().apply {
                // secrets holds one element: the JSON string made by xdriveS3SecretsJson, not a
                // nested object.
                put(xdriveS3SecretsJson(params))
            })
            // Each cadence override is written only when positive. A zero or negative value omits
            // the key, so no override is emitted for it.
            if (params.segmentBytes > 0) put("segmentBytes", params.segmentBytes)
            if (params.pollIntervalMs > 0) put("pollIntervalMs", params.pollIntervalMs)
            if (params.maxPollIntervalMs > 0) put("maxPollIntervalMs", params.maxPollIntervalMs)
            if (params.concurrency > 0) put("concurrency", params.concurrency)
            if (params.sessionTtlSeconds > 0) put("sessionTtlSeconds", params.sessionTtlSeconds)
        })
        put("sockopt", JSONObject().apply {
            // This is UseIPv4, unlike the UseIPv4v6 used by the freedom outbounds.
            put("domainStrategy", "UseIPv4")
        })
    }

    /**
     * One S3 secrets entry (endpoint, region, bucket, accessKey, secretKey),
     * serialized to a JSON string.
     */
    private fun xdriveS3SecretsJson(params: XdriveParams): String =
        JSONObject().apply {
            // No blank checks are applied to these fields before they are written.
            put("endpoint", params.s3Endpoint)
            put("region", params.s3Region)
            put("bucket", params.s3Bucket)
            put("accessKey", params.s3AccessKey)
            put("secretKey", params.s3SecretKey)
        }.toString()

    // ── MASQUE outbound ───────────────────────────────────────────────────

    /**
     * `protocol: "masque"` outbound.
     *
     * `streamSettings.masqueSettings` carries the tunnel auth and headers.
     * `streamSettings.tlsSettings` carries TLS/ALPN config.
     * `streamSettings.sockopt` pins UseIPv4.
     */
    fun buildMasqueOutbound(
        tag: String,
        params: MasqueParams,
    ): JSONObject = JSONObject().apply {
        put("protocol", "masque")
        put("tag", tag)
        put("settings", JSONObject().apply {
            put("address", params.server)
            put("port", params.port)
            // remoteDNS is emitted only when servers are configured.
            if (params.remoteDns.isNotEmpty()) {
                put("remoteDNS", params.remoteDns)
            }
        })
        put("streamSettings", buildMasqueStreamSettings(params))
    }

    private fun buildMasqueStreamSettings(
        params: MasqueParams,
    ): JSONObject = JSONObject().apply {
        put("network", "masque")
        put("masqueSettings", JSONObject().apply {
            put("path", params.path)
            put("user", params.user)
            put("pass", params.pass)
            put("headers", JSONObject().apply {
                // User-Agent is the only header emitted.
                put("User-Agent", params.effectiveUserAgent)
            })
        })
        put("security", "tls")
        put("tlsSettings", JSONObject().apply {
            put("serverName", params.effectiveServerName)
            // ALPN comes from params here, unlike the fixed list in buildVlessTls.
            put("alpn", params.alpn)
            put("fingerprint", params.fingerprint)
        })
        put("sockopt", JSONObject().apply {
            put("domainStrategy", "UseIPv4")
        })
    }

    // ── Bundle helper ─────────────────────────────────────────────────────

    /**
     * Append the auxiliary outbounds (`direct`, `dns-out`, `block`) to the
     * passed [array].
     */
    fun appendAuxOutbounds(array: JSONArray) {
        // The three entries are appended in the order direct, dns-out, block, after whatever the
        // array already holds. Calling this twice adds duplicate tags.
        array.put(JSONObject().apply {
            put("protocol", "freedom")
            put("tag", TAG_DIRECT)
            put("streamSettings", freedomStreamSettings())
        })
        array.put(JSONObject().apply {
            put("protocol", "dns")
            put("tag", TAG_DNS)
        })
        array.put(JSONObject().apply {
            put("protocol", "blackhole")
            put("tag", TAG_BLOCK)
        })
    }

    // xdrive-specific constants: the nominal outbound port, the stream network
    // name and the mux concurrency of the xdrive outbound.
    private const val XDRIVE_NOMINAL_PORT: Int = 443
    /**
     * Unlike its private neighbours, this constant is public. buildXdriveStreamSettings writes it
     * as streamSettings.network.
     */
    const val NETWORK_XDRIVE: String = "xdrive"
    private const val XDRIVE_MUX_CONCURRENCY: Int = 8
}
