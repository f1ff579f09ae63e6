/*
 * Builds the JSON configuration for the Xray core and patches configurations that are already
 * built. Each public builder makes its protocol-specific proxy outbounds: VLESS, Hysteria2, a
 * loopback SOCKS relay plus a carrier leg, or xdrive. It then hands them to assemble, which adds
 * the env, log, dns, inbounds, ordered outbounds and routing sections from the private helpers.
 * The DNS and routing helpers read the same site-bypass mode, geo-data flag and optional carrier
 * route, so their domain lists come from identical inputs. rebuildRoutingSections reads a built
 * config back, recovers its server addresses, DNS servers and carrier rules, and regenerates only
 * routing and dns; withTunFd writes the TUN descriptor into env.
 */
package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions
import com.brivofen.data.settings.SiteRouteMode
import com.brivofen.json.JSONArray
import com.brivofen.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no mutable state; each builder call creates new JSON objects from its arguments and the
 * constant lists, so builders may be called in any order.
 */
internal object XrayConfig {

    // ── Inbound tags ─────────────────────────────────────────────────
    private const val TAG_TUN_IN  = "tun-in"
    /**
     * These inbound tags are written only into the inbounds; the inboundTag routing rules match
     * the DNS server tags instead.
     */
    private const val TAG_SOCKS_IN = "socks-in"
    private const val TAG_HTTP_IN  = "http-in"

    // ── DNS module constants ──────────────────────────────────────────
    const val DEFAULT_DNS      = "8.8.8.8"
    /**
     * Tag of the DNS module itself, written as the dns section's tag.
     */
    private const val DNS_TAG_MODULE        = "dns-module"
    /**
     * These two tags name the DNS servers. snapshotDnsOptions finds the servers by these tags, and
     * the first two routing rules route each server's queries by them, so renaming one affects
     * both the rebuild and DNS routing.
     */
    private const val DNS_TAG_REMOTE        = "remote-dns"
    private const val DNS_TAG_LOCAL         = "local-dns"
    /**
     * Written as queryStrategy, so the DNS module asks only for IPv4 addresses.
     */
    private const val QUERY_STRATEGY        = "UseIPv4"
    /**
     * Used when an address has no port or an invalid one, and as the plain DNS port that routing
     * sends to dns-out.
     */
    private const val DEFAULT_DNS_PORT      = 53

    // DNS-over-TLS (порт 853) блокируется в routing.
    private const val DOT_BLOCK_PORT        = 853

    // ── Loopback / inbound ────────────────────────────────────────────
    private const val LOOPBACK_ADDRESS      = "127.0.0.1"
    /**
     * Inclusive bounds checked by portOrDefault.
     */
    private const val MIN_PORT              = 1
    private const val MAX_PORT              = 65535
    /**
     * Used by isIpLiteral to accept only dotted quads with exactly four parts, each 0..255.
     */
    private const val IPV4_OCTET_COUNT      = 4
    private const val IPV4_OCTET_MAX        = 255

    // ── TUN ───────────────────────────────────────────────────────────
    private const val TUN_INTERFACE_NAME    = "vaultvpn-tun"

    // ── Geo databases ────────────────────────────────────────────────
    private const val GEOSITE_CATEGORY_RU   = "geosite:category-ru"
    /**
     * Both geosite sets and GEOIP_RU are emitted only when the bypass uses Russian rule sets and
     * the geo assets are usable.
     */
    private const val GEOSITE_TLD_RU        = "geosite:tld-ru"
    private const val GEOIP_RU              = "geoip:ru"

    // Имя gRPC-сервиса по умолчанию.
    const val DEFAULT_GRPC_SERVICE_NAME     = "GunService"

    // Стандартные inbound-порты. Socks и HTTP слушают только 127.0.0.1,
    // TUN использует `port = 0`.
    const val SOCKS_INBOUND_PORT = 10808
    /**
     * Written unchanged into the socks and http inbounds by buildInboundsSection.
     */
    const val HTTP_INBOUND_PORT  = 10809
    /**
     * Written as the mtu of the tun inbound.
     */
    const val TUN_MTU: Int       = 9000

    // ── DNS private-block routing rules ──────────────────────────────
    // Зарезервированные диапазоны (loopback, RFC1918, link-local,
    // ULA, multicast), которые маршрутизируются через `direct`,
    // чтобы никогда не уходить в proxy-туннель.
    private val PRIVATE_IP_RANGES = listOf(
        "0.0.0.0/8",        // current network / unspecified
        "10.0.0.0/8",       // RFC 1918
        "100.64.0.0/10",    // CGNAT
        "127.0.0.0/8",      // loopback
        "169.254.0.0/16",   // link-local (APIPA)
        "172.16.0.0/12",    // RFC 1918
        "192.0.0.0/24",     // IETF protocol assignments
        "192.0.2.0/24",     // TEST-NET-1 (RFC 5737)
        "192.88.99.0/24",   // 6to4 anycast (deprecated)
        "192.168.0.0/16",   // RFC 1918
        "198.18.0.0/15",    // benchmarking
        "198.51.100.0/24",  // TEST-NET-2
        "203.0.113.0/24",   // TEST-NET-3
        "224.0.0.0/3",      // multicast + reserved
        "::/127",
        "fc00::/7",         // ULA
        "fe80::/10",        // link-local
        "ff00::/8",         // multicast
    )

    // ── Платежные домены — всегда напрямую ───────────────────────────
    private val PAYMENT_BYPASS_DOMAINS = listOf(
        "wata.pro",
        "platega.io",
        "payplatega.com",
        "qr.nspk.ru",
    )

    // BitTorrent never goes through the proxy — always routed direct.
    val MANDATORY_ROUTE_RULES: List<Map<String, Any>> = listOf(
        mapOf(
            "protocol" to listOf("bittorrent"),
            "outboundTag" to "direct"
        )
    )

    // ── Public builders ───────────────────────────────────────────────

    fun buildXrayConfig(
        params: XrayParams,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
        multiHopEntry: XrayParams? = null
    ): String {
        // With multi-hop, the proxy outbound is built with previousDialer = "entry-hop", the tag
        // of the second outbound built from multiHopEntry. Routing rules only ever target "proxy".
        val outbounds = JSONArray().apply {
            if (multiHopEntry != null) {
                put(XrayOutbounds.buildVlessOutbound("proxy", params, previousDialer = "entry-hop"))
                put(XrayOutbounds.buildVlessOutbound("entry-hop", multiHopEntry))
            } else {
                put(XrayOutbounds.buildVlessOutbound("proxy", params))
            }
        }
        ConnectKeyDebug.dumpKey("vless", params, multiHopEntry)
        // Both server addresses go into serverDomains. assemble drops IP literals and, outside
        // ONLY_LISTED mode, lets local-dns resolve the remaining hostnames with exact full:
        // matches.
        val out = assemble(
            outbounds = outbounds,
            dnsOptions = params.dnsOptions,
            serverDomains = listOfNotNull(params.serverAddress, multiHopEntry?.serverAddress),
            geoAssets = geoAssets,
            tunFd = tunFd,
            siteBypass = siteBypass
        )
        ConnectKeyDebug.dumpConfig("vless", out)
        return out
    }

    /**
     * Follows buildXrayConfig step for step, with Hysteria2 outbounds and its own debug label.
     */
    fun buildHysteria2Config(
        params: Hysteria2Params,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
        multiHopEntry: Hysteria2Params? = null
    ): String {
        val outbounds = JSONArray().apply {
            if (multiHopEntry != null) {
                put(XrayOutbounds.buildHysteria2Outbound("proxy", params, previousDialer = "entry-hop"))
                put(XrayOutbounds.buildHysteria2Outbound("entry-hop", multiHopEntry))
            } else {
                put(XrayOutbounds.buildHysteria2Outbound("proxy", params))
            }
        }
        ConnectKeyDebug.dumpKey("hysteria2", params, multiHopEntry)
        val out = assemble(
            outbounds = outbounds,
            dnsOptions = params.dnsOptions,
            serverDomains = listOfNotNull(params.serverAddress, multiHopEntry?.serverAddress),
            geoAssets = geoAssets,
            tunFd = tunFd,
            siteBypass = siteBypass
        )
        ConnectKeyDebug.dumpConfig("hysteria2", out)
        return out
    }

    /**
     * Конфиг relay-режима: proxy-outbound на локальный socks5 (`socksPort`)
     * плюс carrier-outbound.
     */
    fun buildSocksRelayConfig(
        socksPort: Int,
        carrier: CarrierRoute,
        dnsOptions: DnsOptions?,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute()
    ): String {
        val outbounds = JSONArray().apply {
            put(XrayOutbounds.buildSocksOutbound(
                "proxy", LOOPBACK_ADDRESS, socksPort
            ))
            put(XrayOutbounds.buildCarrierOutbound())
        }
        // serverDomains пустой: внутренний socks-мост сидит на loopback — в
        // direct-набор ничего не добавляем.
        val out = assemble(outbounds, dnsOptions, emptyList(), geoAssets, tunFd, siteBypass, carrier)
        ConnectKeyDebug.dumpConfig("websocket", out)
        return out
    }

    /**
     * Конфиг для S3-Drive режима: единственный исходящий — xdrive-outbound
     * с тегом proxy.
     */
    fun buildXdriveConfig(
        params: XdriveParams,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute()
    ): String {
        // One proxy outbound only. The S3 host goes into serverDomains, so it gets the same direct
        // DNS treatment as a VPN server address.
        val outbounds = JSONArray().apply {
            put(XrayOutbounds.buildXdriveOutbound("proxy", params))
        }
        val out = assemble(
            outbounds = outbounds,
            dnsOptions = params.dnsOptions,
            serverDomains = listOf(params.s3Host),
            geoAssets = geoAssets,
            tunFd = tunFd,
            siteBypass = siteBypass,
        )
        ConnectKeyDebug.dumpConfig("xdrive", out)
        return out
    }

    /**
     * Требует ли Hysteria2-ссылка пропуска проверки TLS, которого Xray не поддерживает.
     */
    fun requiresUnsupportedInsecureTls(params: Hysteria2Params): Boolean =
        XrayOutbounds.requiresUnsupportedInsecureTls(params)

    // ── Lazy routing re-build ─────────────────────────────────────────
    //
    // Применить свежий SiteBypassRoute к уже построенному конфигу: секции
    // routing и dns собираются заново. null — если конфиг не разбирается
    // или порядок outbounds не совпадает с режимом маршрутизации.
    fun rebuildRoutingSections(
        configJson:       String,
        siteBypass:       SiteBypassRoute,
        geoAssets:        XrayGeoAssets,
        vaultDnsEnabled: Boolean = true,
    ): String? {
        // Parse errors are swallowed and a non-object root returns null, as does a config without
        // an outbounds array.
        val root = runCatching { Json.parseToJsonElement(configJson) }.getOrNull() as? JsonObject
            ?: return null
        val outbounds = root["outbounds"] as? JsonArray ?: return null
        // rewriteRoutingSections keeps the outbounds as they are, so a mode change that needs a
        // different first outbound must go through a full build instead.
        if (!outboundsMatchRouteMode(outbounds, siteBypass)) return null
        return rewriteRoutingSections(root, outbounds, siteBypass, geoAssets, vaultDnsEnabled)
    }

    // Первый outbound отражает режим, под который собран конфиг:
    // `direct` для ONLY_LISTED, иначе `proxy`.
    private fun outboundsMatchRouteMode(outbounds: JsonArray, siteBypass: SiteBypassRoute): Boolean {
        // Example: a config built for ONLY_LISTED starts with "direct"; rebuilt for another mode,
        // "proxy" is expected and this returns false. An empty array, or a first element without a
        // string tag, also returns false.
        val first = outbounds.firstOrNull() as? JsonObject ?: return false
        val tag = first.stringOrNull("tag") ?: return false
        val expected = if (siteBypass.routeMode == SiteRouteMode.ONLY_LISTED) "direct" else "proxy"
        return tag == expected
    }

    /**
     * Works on kotlinx JsonObject values, while the section builders produce the project's
     * JSONObject; parseBuiltSection bridges the two through a string. Everything outside routing
     * and dns, including env, inbounds and outbounds, is copied unchanged.
     */
    private fun rewriteRoutingSections(
        root: JsonObject,
        outbounds: JsonArray,
        siteBypass: SiteBypassRoute,
        geoAssets: XrayGeoAssets,
        vaultDnsEnabled: Boolean,
    ): String? {
        val geoUsable = geoAssets.usable
        // serverDomains для direct-DNS берём из самого конфига.
        val serverDomains = snapshotServerDomains(outbounds)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !isIpLiteral(it) }
            .distinct()
        // Без vault-DNS адрес remote-сервера сбрасывается.
        val dnsOptions = snapshotDnsOptions(root)?.let {
            // Example: with vault DNS off, serverAddr is null, so buildDnsSection gives remote-dns
            // the address recovered from local-dns, or DEFAULT_DNS if that is missing too.
            if (vaultDnsEnabled) it else it.copy(serverAddr = null)
        }
        // Carrier rules are read from the old routing before it is replaced, so a relay config
        // keeps its carrier leg after the rebuild.
        val carrier = snapshotCarrier(root)
        val routing = parseBuiltSection(buildRoutingSection(siteBypass, geoUsable, carrier))
        val dns = parseBuiltSection(
            buildDnsSection(dnsOptions, serverDomains, siteBypass, geoUsable, carrier)
        )
        if (routing == null || dns == null) return null
        // Adding the pairs replaces the existing routing and dns keys. The result is compact JSON,
        // unlike the indented output of assemble.
        return JsonObject(root + ("routing" to routing) + ("dns" to dns)).toString()
    }

    /**
     * A failed round trip or a non-object result becomes null, which makes rewriteRoutingSections
     * return null.
     */
    private fun parseBuiltSection(section: JSONObject): JsonObject? =
        runCatching { Json.parseToJsonElement(section.toString()) }.getOrNull() as? JsonObject

    // Адреса серверов из settings исходящих.
    private fun snapshotServerDomains(outbounds: JsonArray): List<String> =
        outbounds.mapNotNull { (it as? JsonObject)?.get("settings") as? JsonObject }
            .mapNotNull { it.stringOrNull("address") }

    // Восстанавливает DnsOptions из серверов с тегами remote-dns / local-dns.
    private fun snapshotDnsOptions(root: JsonObject): DnsOptions? {
        // Returns null when there is no dns.servers array; the rebuilt section then falls back to
        // DEFAULT_DNS.
        val servers = (root["dns"] as? JsonObject)?.get("servers") as? JsonArray ?: return null
        fun addressOf(server: JsonElement): String? {
            val obj = server as? JsonObject ?: return null
            val host = obj.stringOrNull("address")?.removePrefix("tcp://") ?: return null
            val bracketed = if (host.contains(':')) "[$host]" else host
            return "$bracketed:${obj.intOrNull("port") ?: DEFAULT_DNS_PORT}"
        }
        // Servers without a tag are keyed by an empty string, and with duplicate tags the last
        // server wins. Other tags are ignored.
        val byTag = servers.mapNotNull { it as? JsonObject }
            .associate { (it.stringOrNull("tag") ?: "") to addressOf(it) }
        // Only the two known tags count; a tag whose address could not be read maps to null and is
        // treated as absent.
        return if (byTag[DNS_TAG_REMOTE] != null || byTag[DNS_TAG_LOCAL] != null)
            DnsOptions(
                default = byTag[DNS_TAG_LOCAL],
                serverAddr = byTag[DNS_TAG_REMOTE],
            ) else null
    }

    // Восстанавливает CarrierRoute из правил routing с outboundTag=carrier.
    private fun snapshotCarrier(root: JsonObject): CarrierRoute? {
        // Only rules whose outboundTag is "carrier" are read, so the carrier rules written by
        // buildRoutingRules are turned back into the lists that produced them.
        val rules = (root["routing"] as? JsonObject)?.get("rules") as? JsonArray ?: return null
        val own = rules.mapNotNull { it as? JsonObject }
            .filter { it.stringOrNull("outboundTag") == "carrier" }
        fun valuesOf(field: String): List<String> = own
            .flatMap { (it[field] as? JsonArray) ?: JsonArray(emptyList()) }
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        // Removes the domain: prefix that buildRoutingRules adds, so the values can be prefixed
        // again on rebuild. Non-string array entries are skipped, and a route reporting isEmpty
        // becomes null.
        return CarrierRoute(
            domains = valuesOf("domain").map { it.removePrefix("domain:") },
            ips = valuesOf("ip"),
        ).takeUnless { it.isEmpty }
    }

    /**
     * Numbers and other non-string primitives give null.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Accepts a number or a numeric string; anything else gives null.
     */
    private fun JsonObject.intOrNull(key: String): Int? =
        (get(key) as? JsonPrimitive)?.content?.toIntOrNull()

    // Подставляет fd TUN-интерфейса в секцию env готового конфига;
    // неразбираемый конфиг возвращается как есть.
    fun withTunFd(configJson: String, tunFd: Int): String {
        // Unlike rebuildRoutingSections, an unparseable config is returned unchanged rather than
        // null. Existing env entries such as the asset path are kept, and the fd is written as a
        // string, the same form buildEnvSection uses.
        val root = runCatching { Json.parseToJsonElement(configJson) }.getOrNull() as? JsonObject
            ?: return configJson
        val env = (root["env"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        env["xray.tun.fd"] = JsonPrimitive(tunFd.toString())
        val rewritten = root.toMutableMap()
        rewritten["env"] = JsonObject(env)
        return JsonObject(rewritten).toString()
    }

    // ── Top-level assembly ────────────────────────────────────────────

    /**
     * Собирает полный конфиг Xray.
     *
     * Секция "env" задаёт переменные окружения Xray:
     *  - xray.location.asset: путь к папке с geosite.dat / geoip.dat.
     *  - xray.tun.fd: fd TUN-интерфейса.
     */
    private fun assemble(
        outbounds: JSONArray,
        dnsOptions: DnsOptions?,
        serverDomains: List<String>,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute,
        carrier: CarrierRoute? = null,
    ): String {
        val geoUsable = geoAssets.usable
        // Домены серверов резолвятся через local-dns; IP-литералы не нужны.
        val bootstrapDomains = serverDomains
            .map { it.trim() }
            .filter { it.isNotEmpty() && !isIpLiteral(it) }
            .distinct()
        val root = JSONObject()
        root.put("env",     buildEnvSection(tunFd, geoAssets))
        root.put("log",     buildLogSection())
        // dns and routing receive the same siteBypass, geoUsable and carrier.
        root.put("dns",     buildDnsSection(dnsOptions, bootstrapDomains, siteBypass, geoUsable, carrier))
        root.put("inbounds", buildInboundsSection())
        // Outbounds are ordered here rather than in the builders, so the first outbound follows
        // the route mode; outboundsMatchRouteMode relies on this.
        root.put("outbounds", orderOutbounds(outbounds, siteBypass))
        root.put("routing", buildRoutingSection(siteBypass, geoUsable, carrier))
        // Output is indented by two spaces.
        return root.toString(2)
    }

    /**
     * A blank asset directory or a null fd leaves that key out; the fd can be added later with
     * withTunFd.
     */
    private fun buildEnvSection(
        tunFd: Int?,
        geoAssets: XrayGeoAssets,
    ): JSONObject = JSONObject().apply {
        if (geoAssets.assetDir.isNotBlank()) {
            put("xray.location.asset", geoAssets.assetDir)
        }
        if (tunFd != null) {
            put("xray.tun.fd", tunFd.toString())
        }
    }

    /**
     * The log level is fixed at info; nothing here varies it.
     */
    private fun buildLogSection(): JSONObject =
        JSONObject().apply { put("loglevel", "info") }

    // В режиме ONLY_LISTED первым идёт первый вспомогательный outbound (direct),
    // затем proxy-ноги и остальные вспомогательные; иначе proxy-ноги первыми.
    private fun orderOutbounds(proxyLegs: JSONArray, siteBypass: SiteBypassRoute): JSONArray {
        // Example in ONLY_LISTED mode with auxiliary outbounds [a, b, c] and legs [proxy,
        // entry-hop]: the result is [a, proxy, entry-hop, b, c]. In other modes it is [proxy,
        // entry-hop, a, b, c]. The first element is what outboundsMatchRouteMode checks.
        val auxiliary = JSONArray().apply { XrayOutbounds.appendAuxOutbounds(this) }
        val defaultIsDirect = siteBypass.routeMode == SiteRouteMode.ONLY_LISTED
        return JSONArray().apply {
            if (defaultIsDirect) {
                auxiliary.items().firstOrNull()?.let { put(it) }
                proxyLegs.items().forEach { put(it) }
                auxiliary.items().drop(1).forEach { put(it) }
            } else {
                proxyLegs.items().forEach { put(it) }
                auxiliary.items().forEach { put(it) }
            }
        }
    }

    /**
     * Order is tun, socks, http. The tun inbound has port 0 and no listen address, while the other
     * two listen on loopback only.
     */
    private fun buildInboundsSection(): JSONArray = JSONArray().apply {
        // tun — transparent proxy через VpnService. Всегда первый.
        put(JSONObject().apply {
            put("tag",      TAG_TUN_IN)
            put("protocol", "tun")
            put("port",     0)
            put("settings", JSONObject().apply {
                put("name", TUN_INTERFACE_NAME)
                put("mtu",  TUN_MTU)
            })
            put("sniffing", buildSniffing())
        })
        // Socks5 локальный, без auth, UDP включён.
        put(JSONObject().apply {
            put("tag",      TAG_SOCKS_IN)
            put("protocol", "socks")
            put("listen",   LOOPBACK_ADDRESS)
            put("port",     SOCKS_INBOUND_PORT)
            put("settings", JSONObject().apply { put("udp", true) })
            put("sniffing", buildSniffing())
        })
        // HTTP-инбаунд на loopback.
        put(JSONObject().apply {
            put("tag",      TAG_HTTP_IN)
            put("protocol", "http")
            put("listen",   LOOPBACK_ADDRESS)
            put("port",     HTTP_INBOUND_PORT)
            put("sniffing", buildSniffing())
        })
    }

    /**
     * Sniffing — определение настоящего протокола/домена поверх IP-представления.
     * Нужно для всех inbounds, чтобы routing rules с `protocol: ["bittorrent"]`
     * и `domain:` правила срабатывали и для соединений по IP.
     */
    private fun buildSniffing(): JSONObject = JSONObject().apply {
        // routeOnly true uses the sniffed domain only for routing decisions, without rewriting the
        // connection's destination. metadataOnly false lets sniffing inspect payload, not just
        // metadata.
        put("enabled",      true)
        put("destOverride", JSONArray(listOf("http", "tls", "quic")))
        put("metadataOnly", false)
        put("routeOnly",    true)
    }

    private fun buildDnsSection(
        dnsOptions: DnsOptions?,
        bootstrapDomains: List<String>,
        siteBypass: SiteBypassRoute,
        geoUsable: Boolean,
        carrier: CarrierRoute? = null,
    ): JSONObject = JSONObject().apply {
        val serverAddr = dnsOptions?.serverAddr?.takeIf { it.isNotBlank() }
            ?: dnsOptions?.default?.takeIf { it.isNotBlank() }
            ?: DEFAULT_DNS
        val defaultDns = dnsOptions?.default?.takeIf { it.isNotBlank() } ?: DEFAULT_DNS
        val onlyListed = siteBypass.routeMode == SiteRouteMode.ONLY_LISTED
        val remote = buildDnsServer(DNS_TAG_REMOTE, serverAddr, true)
        val local = buildDnsServer(DNS_TAG_LOCAL, defaultDns, false)
        // In ONLY_LISTED mode, bootstrapDomains and carrier are not used for DNS. Only remote-dns
        // is narrowed, and only when custom domains exist; with none it stays unscoped.
        if (onlyListed) {
            // Через remote-dns резолвятся только свои сайты; remote первым.
            tunnelledDomains(siteBypass)?.let { remote.scopeToDomains(it) }
            put("servers", JSONArray().apply {
                put(remote)
                put(local)
            })
        } else {
            // Через local-dns резолвятся direct-домены; local первым.
            local.scopeToDomains(
                directDomains(bootstrapDomains, siteBypass, geoUsable, carrier))
            put("servers", JSONArray().apply {
                put(local)
                put(remote)
            })
        }
        put("tag",           DNS_TAG_MODULE)
        put("queryStrategy", QUERY_STRATEGY)
        put("disableCache",  false)
    }

    /**
     * Ограничивает DNS-сервер набором доменов; пустой или null набор —
     * сервер не меняется.
     */
    private fun JSONObject.scopeToDomains(domains: List<String>?) {
        // Once domains are set, skipFallback keeps this server out of the fallback for queries
        // that match none of its domains.
        if (domains.isNullOrEmpty()) return
        put("domains", JSONArray(domains))
        put("finalQuery", true)
        put("skipFallback", true)
    }

    // remote-сервер ходит по TCP (`tcp://host`), local — по обычному адресу.
    private fun buildDnsServer(tag: String, address: String, overTcp: Boolean): JSONObject {
        val (host, port) = parseHostPort(address)
        return JSONObject().apply {
            put("address", if (overTcp) "tcp://$host" else host)
            put("port",    port)
            put("tag",     tag)
        }
    }

    /**
     * Домены, которые резолвятся через local-dns: серверы, carrier-домены,
     * платежи, свои сайты и RU-наборы.
     */
    private fun directDomains(
        bootstrapDomains: List<String>,
        siteBypass: SiteBypassRoute,
        geoUsable: Boolean,
        carrier: CarrierRoute? = null,
    ): List<String> = buildList {
        // Server hosts use full: for an exact match; the other entries use domain:, which also
        // covers subdomains. The geosite sets are added under the same condition as the RU routing
        // rules.
        bootstrapDomains.forEach { add("full:$it") }
        carrier?.domains?.forEach { d -> add("domain:$d") }
        PAYMENT_BYPASS_DOMAINS.forEach { add("domain:$it") }
        siteBypass.customDomains.forEach { add("domain:$it") }
        if (siteBypass.usesRussianRuleSets && geoUsable) {
            add(GEOSITE_CATEGORY_RU)
            add(GEOSITE_TLD_RU)
        }
    }

    // Свои сайты для remote-dns; null — если список пуст.
    private fun tunnelledDomains(siteBypass: SiteBypassRoute): List<String>? =
        siteBypass.customDomains.takeIf { it.isNotEmpty() }?.map { "domain:$it" }

    /**
     * Секция routing. Xray проверяет правила сверху вниз, первый match выигрывает.
     */
    private fun buildRoutingSection(
        siteBypass: SiteBypassRoute,
        geoUsable: Boolean,
        carrier: CarrierRoute? = null,
    ): JSONObject = JSONObject().apply {
        // With AsIs, routing does not resolve domains to match ip rules, so ip rules apply only to
        // destinations that are IP addresses.
        put("domainStrategy", "AsIs")
        put("rules", buildRoutingRules(siteBypass, geoUsable, carrier))
    }

    /**
     * First match wins, so the order sets priority: DNS-server traffic, ports 53 and 853,
     * mandatory rules, carrier, user IP targets, private ranges, payment domains, RU sets, and
     * custom domains last. A custom domain that is also a payment domain therefore still goes
     * direct. Traffic matching no rule goes to the outbound that orderOutbounds puts first.
     */
    private fun buildRoutingRules(
        siteBypass: SiteBypassRoute,
        geoUsable: Boolean,
        carrier: CarrierRoute?,
    ): JSONArray = JSONArray().apply {

        // Запросы DNS-серверов: remote-dns — через proxy, local-dns — напрямую.
        put(routeRule("inboundTag", listOf(DNS_TAG_REMOTE), "proxy"))
        put(routeRule("inboundTag", listOf(DNS_TAG_LOCAL), "direct"))

        // Обычный DNS (порт 53) — в dns-out.
        put(JSONObject().apply {
            // Plain DNS on port 53, over both TCP and UDP, goes to dns-out ahead of every domain
            // or IP rule.
            put("port", DEFAULT_DNS_PORT)
            put("network", "tcp,udp")
            put("outboundTag", "dns-out")
        })

        // DoT (порт 853) блокируется.
        put(JSONObject().apply {
            // This rule has no network field, so port 853 is blocked for both TCP and UDP.
            put("port", DOT_BLOCK_PORT)
            put("outboundTag", "block")
        })

        // Placed after the DNS rules, so bittorrent goes direct before any carrier or user rule
        // can match.
        MANDATORY_ROUTE_RULES.forEach { put(it) }

        // Carrier-домены и IP — через carrier-outbound.
        carrier?.let {
            // Carrier rules come before the user and private rules, so a carrier IP inside a
            // private range still goes to carrier.
            if (it.domains.isNotEmpty()) {
                put(routeRule(
                    fieldName = "domain",
                    values = it.domains.map { d -> "domain:$d" },
                    outboundTag = "carrier",
                ))
            }
            if (it.ips.isNotEmpty()) {
                put(routeRule("ip", it.ips, "carrier"));
            }
        }

        // IP-цели пользователя — в outbound списка.
        if (siteBypass.ipTargets.isNotEmpty()) {
            // Goes to whatever tag SiteBypassRoute reports as listedOutbound; these IP targets win
            // over the private ranges below.
            put(routeRule("ip", siteBypass.ipTargets, siteBypass.listedOutbound))
        }

        // Private-диапазоны идут напрямую (LAN, loopback).
        put(routeRule(
            fieldName = "ip",
            values = PRIVATE_IP_RANGES,
            outboundTag = "direct",
        ))

        // Платежные домены — всегда direct.
        put(routeRule(
            fieldName = "domain",
            values = PAYMENT_BYPASS_DOMAINS.map { "domain:$it" },
            outboundTag = "direct",
        ))

        // Same condition as in directDomains, so dns and routing include the RU sets together or
        // not at all.
        if (siteBypass.usesRussianRuleSets && geoUsable) {
            // RU-домены и RU-IP — напрямую.
            put(routeRule(
                fieldName = "domain",
                values = listOf(GEOSITE_CATEGORY_RU, GEOSITE_TLD_RU),
                outboundTag = "direct",
            ))
            put(routeRule(
                fieldName = "ip",
                values = listOf(GEOIP_RU),
                outboundTag = "direct",
            ))
        }

        // Свои сайты — в outbound списка.
        if (siteBypass.customDomains.isNotEmpty()) {
            // This is the last rule, so the private, payment and RU rules above win over the
            // user's list.
            put(routeRule(
                fieldName   = "domain",
                values      = siteBypass.customDomains.map { "domain:$it" },
                outboundTag = siteBypass.listedOutbound,
            ))
        }
    }

    /**
     * Values are written as given; callers add any domain: prefix themselves.
     */
    private fun routeRule(
        fieldName: String,
        values: List<String>,
        outboundTag: String,
    ): JSONObject = JSONObject().apply {
        put(fieldName, JSONArray(values))
        put("outboundTag", outboundTag)
    }

    private fun isIpLiteral(host: String): Boolean {
        val value = host.removePrefix("[").removeSuffix("]")
        if (value.contains(':')) return true
        val parts = value.split('.')
        if (parts.size != IPV4_OCTET_COUNT) return false
        return parts.all { part ->
            val octet = part.toIntOrNull() ?: return@all false
            octet in 0..IPV4_OCTET_MAX
        }
    }

    /**
     * Разбирает адрес DNS-сервера: `host`, `host:port`, `[ipv6]` или
     * `[ipv6]:port`. IPv6 без скобок целиком считается хостом. Без порта
     * или с недопустимым портом — DEFAULT_DNS_PORT.
     */
    private fun parseHostPort(value: String): Pair<String, Int> {
        // Example: [2001:db8::1]:5353 gives (2001:db8::1, 5353); [::1] gives (::1, 53), because
        // the empty suffix is not a number.
        val rest = value.trim()

        // Bracketed IPv6: [::1] или [::1]:53
        val bracket = rest.indexOf(']')
        if (rest.startsWith("[") && bracket > 0) {
            val host = rest.substring(1, bracket)
            val suffix = rest.substring(bracket + 1).removePrefix(":")
            return host to portOrDefault(suffix)
        }

        // Example: 2001:db8::1 without brackets has several colons, so the whole text becomes the
        // host with port 53.
        val colonCount = rest.count { it == ':' }
        return when {
            // Больше одного двоеточия — IPv6 без скобок, порт по умолчанию.
            colonCount > 1 -> rest to DEFAULT_DNS_PORT
            else -> splitPlainHostPort(rest)
        }
    }

    // Адрес вида host[:port]. Без порта — DEFAULT_DNS_PORT. Делит по
    // последнему двоеточию.
    private fun splitPlainHostPort(value: String): Pair<String, Int> {
        val separator = value.lastIndexOf(':')
        return when {
            separator <= 0      -> value to DEFAULT_DNS_PORT
            else                -> value.substring(0, separator) to
                    portOrDefault(value.substring(separator + 1))
        }
    }

    /**
     * Example: 0, 70000, an empty string or non-numeric text all give 53.
     */
    private fun portOrDefault(raw: String): Int {
        val parsed = raw.toIntOrNull()
        return if (parsed != null && parsed in MIN_PORT..MAX_PORT) parsed else DEFAULT_DNS_PORT
    }

}
