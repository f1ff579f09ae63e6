/*
 * Produces the JSON configuration text for an Xray core, one build method per transport. Each
 * build method makes its transport's outbound chain and passes it to assemble, which adds the env,
 * log, DNS, inbound, ordered outbound and routing sections. The route mode in SiteBypassRoute
 * decides two things: whether the tunnel or the direct outbound is the default, and which DNS
 * resolver is scoped to which domains. rebuildRoutingSections takes a config produced by assemble
 * and uses the snapshot helpers to read back its carrier, payment mode, DNS and server hosts. It
 * then replaces only routing and dns, so it depends on the exact shape assemble writes; withTunFd
 * likewise edits only env. The build side writes with the app's JSONObject/JSONArray and the patch
 * side reads with kotlinx.serialization; parseBuiltSection converts between the two.
 */
package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions
import com.brivofen.data.settings.CustomDnsSettings
import com.brivofen.data.settings.SiteRouteMode
import com.brivofen.json.JSONArray
import com.brivofen.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the Xray JSON config for each supported transport and patches the
 * routing and DNS sections of an already-built config.
 */
object XrayConfig {
    /**
     * Final fallback in buildDnsSection when the DnsOptions is null or both its serverAddr and
     * default are blank; it then serves both the remote and the local resolvers.
     */
    const val DEFAULT_DNS = "8.8.8.8"
    /**
     * rewriteRoutingSections uses this as the origin DNS whenever it finds carrier rules in the
     * active config, ignoring any DNS read back from it.
     */
    val SOCKS_RELAY_DNS = DnsOptions("77.88.8.8", "1.1.1.1")
    const val DEFAULT_GRPC_SERVICE_NAME = "GunService"

    /**
     * Appended to a bare resolver host, and used by parseHostPort whenever the port is missing,
     * out of range or not a number; it is also the destination port that the routing rules send to
     * dns-out.
     */
    private const val DEFAULT_DNS_PORT = 53
    /**
     * 853 is the standard DNS-over-TLS port; buildRoutingRules sends it to the block outbound
     * right after the port-53 rule.
     */
    private const val DOT_BLOCK_PORT = 853
    /**
     * Bounds for isIpLiteral's dotted-quad check and toPortOrDefault's range check; because
     * MIN_PORT is 1, a port of 0 falls back to 53.
     */
    private const val IPV4_OCTET_COUNT = 4
    private const val IPV4_OCTET_MAX = 255
    private const val MIN_PORT = 1
    private const val MAX_PORT = 65535

    /**
     * Listen address of the SOCKS and HTTP inbounds, and the target of the relay's SOCKS outbound.
     */
    private const val LOOPBACK_ADDRESS = "127.0.0.1"

    /**
     * Ports of the loopback SOCKS and HTTP inbounds built in buildInboundsSection.
     */
    const val SOCKS_INBOUND_PORT = 10808
    const val HTTP_INBOUND_PORT = 10809
    const val TUN_MTU = 9000
    private const val TUN_INTERFACE_NAME = "appnet-tun"

    /**
     * Inbound tags; every inbound gets the same sniffing block from buildSniffing.
     */
    private const val TAG_TUN_IN = "tun-in"
    private const val TAG_SOCKS_IN = "socks-in"
    private const val TAG_HTTP_IN = "http-in"

    /**
     * The remote and local tags name DNS servers, and buildRoutingRules matches those same tags as
     * inboundTag to send each server's queries out through proxy or direct. snapshotDnsOptions
     * finds the resolvers again by these tags.
     */
    private const val DNS_TAG_MODULE = "dns-module"
    private const val DNS_TAG_REMOTE = "remote-dns"
    private const val DNS_TAG_LOCAL = "local-dns"

    /**
     * Makes the DNS module answer with IPv4 addresses only.
     */
    private const val QUERY_STRATEGY = "UseIPv4"

    /**
     * Written only when the geo assets are usable and usesRussianRuleSets is set, both into the
     * local DNS scope and into direct routing rules.
     */
    private const val GEOSITE_CATEGORY_RU = "geosite:category-ru"
    private const val GEOSITE_TLD_RU = "geosite:tld-ru"
    private const val GEOIP_RU = "geoip:ru"

    /**
     * Reserved, private, link-local, documentation and multicast ranges, routed to direct. The
     * rule comes after the carrier and listed-IP rules, so a listed IP target inside one of these
     * ranges still follows listedOutbound.
     */
    private val PRIVATE_IP_RANGES =
        listOf(
            "0.0.0.0/8",
            "10.0.0.0/8",
            "100.64.0.0/10",
            "127.0.0.0/8",
            "169.254.0.0/16",
            "172.16.0.0/12",
            "192.0.0.0/24",
            "192.0.2.0/24",
            "192.88.99.0/24",
            "192.168.0.0/16",
            "198.18.0.0/15",
            "198.51.100.0/24",
            "203.0.113.0/24",
            "224.0.0.0/3",
            "::/127",
            "fc00::/7",
            "fe80::/10",
            "ff00::/8",
        )

    /**
     * Fixed domain set; whether its routing rule points at proxy or direct depends on
     * paymentViaTunnel.
     */
    private val PAYMENT_BYPASS_DOMAINS =
        listOf(
            "wata.pro",
            "platega.io",
            "payplatega.com",
            "qr.nspk.ru",
        )

    /**
     * Serves as both the DNS scope and the routing rule value. snapshotPaymentViaTunnel finds the
     * payment rule by exact list equality with this list, element order included, so the rule must
     * keep being written from this list unchanged.
     */
    private val PAYMENT_DOMAIN_MATCHERS = PAYMENT_BYPASS_DOMAINS.map { "domain:$it" }

    /**
     * Appended to routing after the DNS and port rules and before any carrier rule, so sniffed
     * BitTorrent traffic goes to direct.
     */
    val MANDATORY_ROUTE_RULES =
        listOf(
            mapOf("protocol" to listOf("bittorrent"), "outboundTag" to "direct"),
        )

    /**
     * Builds a VLESS config. With multiHopEntry, the outbound for params is still tagged proxy but
     * is built with entry-hop as its third argument, and a second outbound tagged entry-hop is
     * built from multiHopEntry. Both server addresses go to assemble so their domains resolve
     * through the local resolver before the tunnel exists.
     */
    fun buildXrayConfig(
        params: XrayParams,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
        multiHopEntry: XrayParams? = null,
        paymentViaTunnel: Boolean = false,
    ): String {
        val proxyOutbounds =
            JSONArray().apply {
                if (multiHopEntry != null) {
                    put(XrayOutbounds.buildVlessOutbound("proxy", params, "entry-hop"))
                    put(XrayOutbounds.buildVlessOutbound("entry-hop", multiHopEntry))
                } else {
                    put(XrayOutbounds.buildVlessOutbound("proxy", params))
                }
            }
        ConnectKeyDebug.dumpKey("vless", params, multiHopEntry)
        // paymentViaTunnel is passed by name because the carrier parameter before it keeps its
        // null default.
        val config =
            assemble(
                proxyOutbounds,
                params.dnsOptions,
                listOfNotNull(params.serverAddress, multiHopEntry?.serverAddress),
                geoAssets,
                tunFd,
                siteBypass,
                paymentViaTunnel = paymentViaTunnel,
            )
        ConnectKeyDebug.dumpConfig("vless", config)
        return config
    }

    /**
     * Same structure as buildXrayConfig but with Hysteria2 outbounds. The proxy/entry-hop tag pair
     * matters later: rewriteRoutingSections recognizes a multi-hop stack only by the entry-hop
     * tag, and then drops origin DNS.
     */
    fun buildHysteria2Config(
        params: Hysteria2Params,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
        multiHopEntry: Hysteria2Params? = null,
        paymentViaTunnel: Boolean = false,
    ): String {
        val proxyOutbounds =
            JSONArray().apply {
                if (multiHopEntry != null) {
                    put(XrayOutbounds.buildHysteria2Outbound("proxy", params, "entry-hop"))
                    put(XrayOutbounds.buildHysteria2Outbound("entry-hop", multiHopEntry))
                } else {
                    put(XrayOutbounds.buildHysteria2Outbound("proxy", params))
                }
            }
        ConnectKeyDebug.dumpKey("hysteria2", params, multiHopEntry)
        val config =
            assemble(
                proxyOutbounds,
                params.dnsOptions,
                listOfNotNull(params.serverAddress, multiHopEntry?.serverAddress),
                geoAssets,
                tunFd,
                siteBypass,
                paymentViaTunnel = paymentViaTunnel,
            )
        ConnectKeyDebug.dumpConfig("hysteria2", config)
        return config
    }

    /**
     * The proxy here is a SOCKS outbound to a loopback port, followed by a carrier outbound. No
     * server domains are passed since the proxy target is loopback; the carrier's own domains and
     * IPs get routing rules and bootstrap DNS entries instead. Payment traffic stays direct
     * because paymentViaTunnel keeps its false default.
     */
    fun buildSocksRelayConfig(
        socksPort: Int,
        carrier: CarrierRoute,
        dnsOptions: DnsOptions?,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
    ): String {
        val proxyOutbounds =
            JSONArray().apply {
                put(XrayOutbounds.buildSocksOutbound("proxy", LOOPBACK_ADDRESS, socksPort))
                put(XrayOutbounds.buildCarrierOutbound())
            }
        val config =
            assemble(
                proxyOutbounds,
                dnsOptions,
                emptyList(),
                geoAssets,
                tunFd,
                siteBypass,
                carrier = carrier,
            )
        ConnectKeyDebug.dumpConfig("websocket", config)
        return config
    }

    /**
     * Payment always goes through the tunnel here; snapshotPaymentViaTunnel mirrors this by
     * treating any outbound whose network is xdrive as tunnelled. s3Host is the only bootstrap
     * host, and assemble drops it if it is an IP literal.
     */
    fun buildXdriveConfig(
        params: XdriveParams,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
    ): String {
        val proxyOutbounds =
            JSONArray().apply {
                put(XrayOutbounds.buildXdriveOutbound("proxy", params))
            }
        val config =
            assemble(
                proxyOutbounds,
                params.dnsOptions,
                listOf(params.s3Host),
                geoAssets,
                tunFd,
                siteBypass,
                paymentViaTunnel = true,
            )
        ConnectKeyDebug.dumpConfig("xdrive", config)
        return config
    }

    /**
     * Builds a MASQUE config with params.server as the only bootstrap host; payment traffic routes
     * direct.
     */
    fun buildMasqueConfig(
        params: MasqueParams,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute = SiteBypassRoute(),
    ): String {
        val proxyOutbounds =
            JSONArray().apply {
                put(XrayOutbounds.buildMasqueOutbound("proxy", params))
            }
        val config =
            assemble(
                proxyOutbounds,
                params.dnsOptions,
                listOf(params.server),
                geoAssets,
                tunFd,
                siteBypass,
            )
        ConnectKeyDebug.dumpConfig("masque", config)
        return config
    }

    /**
     * Lets callers check a Hysteria2 link through this object before building.
     */
    fun requiresUnsupportedInsecureTls(params: Hysteria2Params): Boolean =
        XrayOutbounds.requiresUnsupportedInsecureTls(params)

    /**
     * Recomputes just the site-bypass portions of an already-built Xray
     * config (`routing` and `dns`), splicing them into [configJson] without
     * touching any other part.
     *
     * Geo rules are used only when the configured geo assets are usable.
     *
     * Returns null if [configJson] cannot be parsed, doesn't look like an
     * Xray config (missing `outbounds`), if the active outbounds don't
     * match the requested [siteBypass] route mode (a mismatch means the active
     * config was built for a different route mode and can't be patched in
     * isolation), or if a rebuilt section can't be parsed back.
     */
    fun rebuildRoutingSections(
        configJson: String,
        siteBypass: SiteBypassRoute,
        geoAssets: XrayGeoAssets,
        /**
         * Whether the app's own DNS is mandated for this route; it can't be
         * read back from the existing config and has to be passed in.
         */
        vaultDnsEnabled: Boolean = true,
        /**
         * The user's custom DNS preference. Same reasoning as
         * [vaultDnsEnabled]: the active config can't be parsed back for it.
         */
        customDns: CustomDnsSettings = CustomDnsSettings(),
        /**
         * The entry link's own DNS options, if any; preferred over the ones
         * [snapshotDnsOptions] reads back from the config. Unused for a
         * carrier route or a multi-hop stack.
         */
        originalDnsOptions: DnsOptions? = null,
    ): String? {
        // Any parse failure or a non-object root gives null rather than an exception.
        val root = runCatching { Json.parseToJsonElement(configJson) as? JsonObject }.getOrNull() ?: return null
        // A missing or non-array outbounds field is taken to mean the text is not an Xray config.
        val activeOutbounds = root["outbounds"] as? JsonArray ?: return null
        // Checked before rewriting because outbound order is never changed here; patching a config
        // built for the other mode would leave the wrong default outbound.
        if (!outboundsMatchRouteMode(activeOutbounds, siteBypass)) return null
        return rewriteRoutingSections(
            root,
            activeOutbounds,
            siteBypass,
            geoAssets,
            vaultDnsEnabled,
            customDns,
            originalDnsOptions,
        )
    }

    private fun rewriteRoutingSections(
        root: JsonObject,
        activeOutbounds: JsonArray,
        siteBypass: SiteBypassRoute,
        geoAssets: XrayGeoAssets,
        vaultDnsEnabled: Boolean,
        customDns: CustomDnsSettings,
        originalDnsOptions: DnsOptions?,
    ): String? {
        // Geo state comes from the current assets rather than from the config, so a patch can add
        // or drop the geo rules.
        val geoUsable = geoAssets.usable
        val serverDomains =
            snapshotServerDomains(activeOutbounds)
                .map(String::trim)
                .filter { it.isNotEmpty() && !isIpLiteral(it) }
                .distinct()
        val carrier = snapshotCarrier(root)
        // Read back from the existing payment rule because the patch takes no parameter for it.
        val paymentViaTunnel = snapshotPaymentViaTunnel(root, activeOutbounds)
        // A multi-hop stack is recognized only by an outbound tagged entry-hop, the tag the build
        // methods give the entry link.
        val hasEntryHop = activeOutbounds.any { (it as? JsonObject)?.stringOrNull("tag") == "entry-hop" }
        // A carrier route always uses the relay resolvers; a multi-hop stack
        // has no origin DNS; otherwise the entry link's own DNS wins before
        // falling back to the resolvers read back from the active config.
        val originDns =
            when {
                carrier != null -> SOCKS_RELAY_DNS
                hasEntryHop -> null
                else -> originalDnsOptions ?: snapshotDnsOptions(root)?.copy(serverAddr = null)
            }
        // A carrier route forces the second argument to true whatever vaultDnsEnabled says; the
        // result is the DnsOptions handed to buildDnsSection.
        val vaultResolvedDns = customDns.resolve(originDns, vaultDnsEnabled || carrier != null)
        // Both sections come from the same builders that assemble uses and are then converted to
        // kotlinx JSON.
        val routing = parseBuiltSection(buildRoutingSection(siteBypass, geoUsable, carrier, paymentViaTunnel))
        val dnsSection =
            parseBuiltSection(
                buildDnsSection(vaultResolvedDns, serverDomains, siteBypass, geoUsable, carrier, paymentViaTunnel),
            )
        // If either conversion fails, the whole patch is aborted, so a half-patched config is
        // never returned.
        if (routing == null || dnsSection == null) return null
        // Copying root's map keeps every other section and replaces only routing and dns. The
        // output is compact, unlike assemble's indented text.
        return JsonObject(
            root.toMutableMap().apply {
                put("routing", routing)
                put("dns", dnsSection)
            },
        ).toString()
    }

    /**
     * Whether [siteBypass]'s route mode is the one [activeOutbounds] was
     * actually built for: "direct" sorts to the head of the outbound list for
     * ONLY_LISTED (see [orderOutbounds]), otherwise "proxy" is at the head.
     */
    private fun outboundsMatchRouteMode(
        activeOutbounds: JsonArray,
        siteBypass: SiteBypassRoute,
    ): Boolean {
        // An empty outbounds array, or a first element without a string tag, never matches.
        val headTag =
            (activeOutbounds.firstOrNull() as? JsonObject)?.stringOrNull("tag") ?: return false
        // For example, ONLY_LISTED with proxy at the head returns false, and any other mode with
        // direct at the head returns false.
        val expectHeadDirect = siteBypass.routeMode == SiteRouteMode.ONLY_LISTED
        val headIsDirect = headTag == "direct"
        val headIsProxy = headTag == "proxy"
        return if (expectHeadDirect) headIsDirect else headIsProxy
    }

    /**
     * Serializes the builder object to text and reparses it with kotlinx; returns null on a parse
     * failure or a non-object result.
     */
    private fun parseBuiltSection(section: JSONObject): JsonObject? =
        runCatching { Json.parseToJsonElement(section.toString()) }.getOrNull() as? JsonObject

    /**
     * Every server address (domain or IP literal) configured for any
     * outbound, in order. The domains among them need an A/AAAA bootstrap
     * lookup through the local resolver: resolving the VPN server's own
     * address through the tunnel it is about to open can't succeed while the
     * connection is still down.
     */
    private fun snapshotServerDomains(activeOutbounds: JsonArray): List<String> =
        activeOutbounds.mapNotNull { outbound ->
            ((outbound as? JsonObject)?.get("settings") as? JsonObject)?.stringOrNull("address")
        }

    /**
     * Inverse of [buildDnsSection]: recovers which resolvers a previous full
     * build configured, so a later in-place patch ([rebuildRoutingSections])
     * can reuse the same ones instead of re-deriving them from scratch.
     */
    private fun snapshotDnsOptions(root: JsonObject): DnsOptions? {
        // A missing dns section, missing servers or non-object entries all collapse to an empty
        // list, which ends in null below.
        val servers =
            (root["dns"] as? JsonObject)
                ?.get("servers")
                ?.let { (it as? JsonArray) }
                ?.mapNotNull { it as? JsonObject }
                .orEmpty()
        // associate keeps the last entry per tag. The builder writes the bootstrap resolver before
        // localDns and the payment resolver before remoteDns under those same tags, so the main
        // resolvers, written later, are the ones recovered. A server without a tag lands under the
        // empty key and is ignored.
        val byTag =
            servers.associate { server ->
                val address = server.stringOrNull("address")
                val port = server.intOrNull("port")
                // A bare host (plain DNS) gets its port appended; an
                // already-qualified address (https://, tcp://) is kept
                // verbatim, mirroring buildDnsServer's own two cases.
                val formatted =
                    when {
                        address == null -> null
                        "://" in address -> address
                        else -> "${if (':' in address) "[$address]" else address}:${port ?: DEFAULT_DNS_PORT}"
                    }
                (server.stringOrNull("tag") ?: "") to formatted
            }
        val remote = byTag[DNS_TAG_REMOTE]
        val local = byTag[DNS_TAG_LOCAL]
        // Null only when neither tag is present; a single missing side is passed as null.
        if (remote == null && local == null) return null
        return DnsOptions(local, remote)
    }

    /** Inverse of [buildRoutingSection]'s carrier block; null when no carrier rules exist. */
    private fun snapshotCarrier(root: JsonObject): CarrierRoute? {
        // Only rules that target the carrier outbound count; without routing or rules the list is
        // empty and the result is null.
        val carrierRules =
            (root["routing"] as? JsonObject)
                ?.get("rules")
                ?.let { (it as? JsonArray) }
                ?.mapNotNull { it as? JsonObject }
                ?.filter { it.stringOrNull("outboundTag") == "carrier" }
                .orEmpty()
        // Strips the domain: prefix that buildRoutingRules added, so a rebuild adds it back
        // exactly once; IPs were written without a prefix.
        val domains = snapshotCarrierValues(carrierRules, "domain").map { it.removePrefix("domain:") }
        val ips = snapshotCarrierValues(carrierRules, "ip")
        // takeIf discards the route when isEmpty reports true, and the patch then treats the
        // config as having no carrier.
        return CarrierRoute(domains, ips).takeIf { !it.isEmpty }
    }

    /**
     * Non-array fields and non-string entries are skipped, and values from all matching rules are
     * joined in rule order.
     */
    private fun snapshotCarrierValues(
        rules: List<JsonObject>,
        field: String,
    ): List<String> =
        rules.flatMap { rule ->
            (rule[field] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
        }

    /**
     * Inverse of [buildRoutingSection]'s payment rule: the payment domain set
     * is fixed, so the rule is found by its domains and its outbound tells
     * whether it was generated for direct or tunnelled mode. An xdrive
     * outbound always means tunnelled mode.
     */
    private fun snapshotPaymentViaTunnel(
        root: JsonObject,
        activeOutbounds: JsonArray,
    ): Boolean {
        val rules =
            (root["routing"] as? JsonObject)
                ?.get("rules")
                ?.let { (it as? JsonArray) }
                ?.mapNotNull { it as? JsonObject }
                .orEmpty()
        // The first rule whose domain list equals PAYMENT_DOMAIN_MATCHERS exactly is taken as the
        // payment rule.
        val paymentRule =
            rules.firstOrNull { rule ->
                (rule["domain"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } == PAYMENT_DOMAIN_MATCHERS
            }
        // Looks at streamSettings.network on every outbound, not just the head.
        val xdrive =
            activeOutbounds.any {
                ((it as? JsonObject)?.get("streamSettings") as? JsonObject)?.stringOrNull("network") == "xdrive"
            }
        // For example, a payment rule pointing at direct with no xdrive outbound gives false, and
        // a missing payment rule with an xdrive outbound gives true.
        return paymentRule?.stringOrNull("outboundTag") == "proxy" || xdrive
    }

    /**
     * Non-string primitives such as numbers give null, so a numeric tag or address is treated as
     * absent.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    /**
     * Accepts numeric or string primitives whose text parses as an Int; both 53 and "53" give 53.
     */
    private fun JsonObject.intOrNull(key: String): Int? = (this[key] as? JsonPrimitive)?.content?.toIntOrNull()

    /**
     * Splices a tun file descriptor into an already-built config's `env`
     * section. Returns [configJson] unchanged if it can't be parsed.
     */
    fun withTunFd(
        configJson: String,
        tunFd: Int,
    ): String {
        // Unparseable input comes back as is, not as null as in rebuildRoutingSections.
        val root = runCatching { Json.parseToJsonElement(configJson) as? JsonObject }.getOrNull() ?: return configJson
        // Other env entries, such as the asset location, are kept; only xray.tun.fd is overwritten
        // or added.
        val env = (root["env"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        // Stored as a string, the same form buildEnvSection writes.
        env["xray.tun.fd"] = JsonPrimitive(tunFd.toString())
        return JsonObject(root.toMutableMap().apply { put("env", JsonObject(env)) }).toString()
    }

    private fun assemble(
        proxyOutbounds: JSONArray,
        dnsOptions: DnsOptions?,
        serverDomains: List<String>,
        geoAssets: XrayGeoAssets,
        tunFd: Int?,
        siteBypass: SiteBypassRoute,
        carrier: CarrierRoute? = null,
        paymentViaTunnel: Boolean = false,
    ): String {
        val geoUsable = geoAssets.usable
        val serverAddrs = serverDomains.map(String::trim).filter { it.isNotEmpty() && !isIpLiteral(it) }.distinct()

        val config = JSONObject()
        config.put("env", buildEnvSection(tunFd, geoAssets))
        config.put("log", buildLogSection())
        config.put("dns", buildDnsSection(dnsOptions, serverAddrs, siteBypass, geoUsable, carrier, paymentViaTunnel))
        config.put("inbounds", buildInboundsSection())
        config.put("outbounds", orderOutbounds(proxyOutbounds, siteBypass))
        config.put("routing", buildRoutingSection(siteBypass, geoUsable, carrier, paymentViaTunnel))
        return config.toString(2)
    }

    /**
     * Lists the outbounds in the order the route mode makes them the default
     * (the first outbound is Xray's default). "proxy" for a proxied route,
     * "direct" for the direct route.
     */
    private fun orderOutbounds(
        proxyOutbounds: JSONArray,
        siteBypass: SiteBypassRoute,
    ): JSONArray {
        // This ordering takes the first aux outbound as the direct one, and
        // outboundsMatchRouteMode later relies on that when it checks the head tag.
        val aux = JSONArray().apply { XrayOutbounds.appendAuxOutbounds(this) }
        return JSONArray().apply {
            // For example, with aux outbounds [direct, x] and a chain [proxy, entry-hop],
            // ONLY_LISTED gives direct, proxy, entry-hop, x, while other modes give proxy,
            // entry-hop, direct, x.
            if (siteBypass.routeMode == SiteRouteMode.ONLY_LISTED) {
                aux.items().firstOrNull()?.let(::put) // "direct"
                proxyOutbounds.items().forEach(::put) // the tunnel chain
                aux.items().drop(1).forEach(::put) // the remaining aux outbounds
            } else {
                proxyOutbounds.items().forEach(::put) // the tunnel chain is the default
                aux.items().forEach(::put) // all aux outbounds follow
            }
        }
    }

    private fun buildEnvSection(
        tunFd: Int?,
        geoAssets: XrayGeoAssets,
    ): JSONObject =
        JSONObject().apply {
            // A blank assetDir leaves the asset location unset.
            if (geoAssets.assetDir.isNotBlank()) put("xray.location.asset", geoAssets.assetDir)
            // withTunFd writes this same key into a config that was built with a null tunFd.
            if (tunFd != null) put("xray.tun.fd", tunFd.toString())
        }

    private fun buildLogSection(): JSONObject = JSONObject().apply { put("loglevel", "info") }

    /**
     * Three inbounds: a tun device, plus SOCKS (with UDP) and HTTP listeners on loopback, all with
     * the same sniffing settings.
     */
    private fun buildInboundsSection(): JSONArray =
        JSONArray().apply {
            put(
                JSONObject().apply {
                    put("tag", TAG_TUN_IN)
                    put("protocol", "tun")
                    put("port", 0)
                    put(
                        "settings",
                        JSONObject().apply {
                            put("name", TUN_INTERFACE_NAME)
                            put("mtu", TUN_MTU)
                        },
                    )
                    put("sniffing", buildSniffing())
                },
            )
            put(
                JSONObject().apply {
                    put("tag", TAG_SOCKS_IN)
                    put("protocol", "socks")
                    put("listen", LOOPBACK_ADDRESS)
                    put("port", SOCKS_INBOUND_PORT)
                    put("settings", JSONObject().apply { put("udp", true) })
                    put("sniffing", buildSniffing())
                },
            )
            put(
                JSONObject().apply {
                    put("tag", TAG_HTTP_IN)
                    put("protocol", "http")
                    put("listen", LOOPBACK_ADDRESS)
                    put("port", HTTP_INBOUND_PORT)
                    put("sniffing", buildSniffing())
                },
            )
        }

    /**
     * Sniffs HTTP, TLS and QUIC for domain names. With routeOnly true, the sniffed domain is used
     * for routing only and the connection's destination is not replaced, so the domain rules can
     * match traffic that arrived by IP.
     */
    private fun buildSniffing(): JSONObject =
        JSONObject().apply {
            put("enabled", true)
            put("destOverride", JSONArray(listOf("http", "tls", "quic")))
            put("metadataOnly", false)
            put("routeOnly", true)
        }

    private fun buildDnsSection(
        dnsOptions: DnsOptions?,
        serverDomains: List<String>,
        siteBypass: SiteBypassRoute,
        geoUsable: Boolean,
        carrier: CarrierRoute? = null,
        paymentViaTunnel: Boolean = false,
    ): JSONObject {
        val dnsValue = dnsOptions?.serverAddr?.takeIf { it.isNotBlank() } ?: dnsOptions?.default?.takeIf { it.isNotBlank() } ?: DEFAULT_DNS
        val dotForApp = dnsOptions?.default?.takeIf { it.isNotBlank() } ?: DEFAULT_DNS
        val isOnlyListed = siteBypass.routeMode == SiteRouteMode.ONLY_LISTED

        val remoteDns = buildDnsServer(DNS_TAG_REMOTE, dnsValue, tcpFallback = true)
        val localDns = buildDnsServer(DNS_TAG_LOCAL, dotForApp, tcpFallback = false)
        val paymentDns = if (paymentViaTunnel) paymentResolver(dnsValue) else null

        // In ONLY_LISTED, remoteDns is scoped to the listed domains and localDns stays catch-all;
        // otherwise localDns is scoped to the direct domains and remoteDns stays catch-all. An
        // empty scope list leaves the resolver unscoped.
        if (isOnlyListed) {
            // Only the listed domains resolve through the tunnel.
            remoteDns.scopeToDomains(tunnelledDomains(siteBypass))
        } else {
            localDns.scopeToDomains(directDomains(serverDomains, siteBypass, geoUsable, carrier, paymentViaTunnel))
        }

        return JSONObject().apply {
            val servers =
                if (isOnlyListed) {
                    JSONArray().apply {
                        bootstrapResolver(dotForApp, serverDomains, carrier)?.let(::put)
                        paymentDns?.let(::put) // before remoteDns: the domain list beats the catchall
                        put(remoteDns)
                        put(localDns)
                    }
                } else {
                    JSONArray().apply {
                        paymentDns?.let(::put) // before localDns: the domain list beats the catchall
                        put(localDns)
                        put(remoteDns)
                    }
                }
            put("servers", servers)
            put("tag", DNS_TAG_MODULE)
            put("queryStrategy", QUERY_STRATEGY)
            put("disableCache", false)
        }
    }

    /**
     * Local resolver for the hosts reached before the tunnel is up (the
     * server and carrier hosts); null when there are none.
     */
    private fun bootstrapResolver(
        plainDns: String,
        serverDomains: List<String>,
        carrier: CarrierRoute?,
    ): JSONObject? {
        val domains = preTunnelDomains(serverDomains, carrier)
        // Returning null keeps an unscoped resolver, which would act as a catch-all ahead of the
        // others, out of the list.
        if (domains.isEmpty()) return null
        // Tagged local-dns, so its queries take the direct route through the inboundTag rule.
        return buildDnsServer(DNS_TAG_LOCAL, plainDns, tcpFallback = false).apply { scopeToDomains(domains) }
    }

    /**
     * Resolver for the payment domains through the tunnel, used when payment
     * traffic is routed via the proxy.
     */
    private fun paymentResolver(dnsValue: String): JSONObject =
        buildDnsServer(DNS_TAG_REMOTE, dnsValue, tcpFallback = true).apply {
            // Tagged remote-dns with tcpFallback, so like remoteDns its queries leave through
            // proxy.
            scopeToDomains(PAYMENT_DOMAIN_MATCHERS)
        }

    private fun JSONObject.scopeToDomains(domains: List<String>?) {
        // Null or empty input leaves the server unscoped.
        if (domains.isNullOrEmpty()) return
        put("domains", JSONArray(domains)) // never empty: absent means "match everything"
        put("finalQuery", true) // no other server is asked after this one
        put("skipFallback", true) // not used as a fallback for other domains
    }

    private fun buildDnsServer(
        tag: String,
        dnsValue: String,
        tcpFallback: Boolean,
    ): JSONObject =
        if (dnsValue.startsWith("https://") || dnsValue.startsWith("tcp://")) {
            JSONObject().apply {
                put("address", dnsValue)
                put("tag", tag)
            }
        } else {
            val (host, port) = parseHostPort(dnsValue)
            val hostLiteral = if (host.contains(':')) "[$host]" else host
            JSONObject().apply {
                put("address", if (tcpFallback) "tcp://$hostLiteral:$port" else host)
                put("port", port)
                put("tag", tag)
            }
        }

    /** Domains that resolve through the local resolver: the direct route's resolver scope. */
    private fun directDomains(
        serverDomains: List<String>,
        siteBypass: SiteBypassRoute,
        hasRuGeo: Boolean,
        carrier: CarrierRoute? = null,
        paymentViaTunnel: Boolean = false,
    ): List<String> =
        buildList {
            // Pre-tunnel hosts always land in the local resolver's scope outside ONLY_LISTED.
            addAll(preTunnelDomains(serverDomains, carrier))
            // Routed direct unless payments go through the tunnel, so they
            // resolve locally too; otherwise the payment resolver handles them.
            if (!paymentViaTunnel) addAll(PAYMENT_DOMAIN_MATCHERS)
            // Custom domains resolve locally in this mode regardless of listedOutbound.
            siteBypass.customDomains.forEach { add("domain:$it") }
            // Same gate as the geo routing rules, so DNS scope and routing agree.
            if (siteBypass.usesRussianRuleSets && hasRuGeo) {
                add(GEOSITE_CATEGORY_RU)
                add(GEOSITE_TLD_RU)
            }
        }

    /**
     * Hosts connected to before the tunnel exists, which must keep resolving
     * pre-tunnel whichever mode is active: the config's server addresses
     * and the carrier's own hosts.
     */
    private fun preTunnelDomains(
        serverDomains: List<String>,
        carrier: CarrierRoute?,
    ): List<String> =
        buildList {
            // full: matches only the exact host, while domain: also matches subdomains, so a
            // carrier domain covers its subdomains but a server host does not.
            serverDomains.forEach { add("full:$it") }
            carrier?.domains?.forEach { add("domain:$it") }
        }

    /** Listed domains that resolve through the tunnel's resolver; null when none are listed. */
    private fun tunnelledDomains(siteBypass: SiteBypassRoute): List<String>? =
        siteBypass
            .customDomains
            .takeIf { it.isNotEmpty() }
            ?.map { "domain:$it" }

    private fun buildRoutingSection(
        siteBypass: SiteBypassRoute,
        hasRuGeo: Boolean,
        carrier: CarrierRoute? = null,
        paymentViaTunnel: Boolean = false,
    ): JSONObject =
        JSONObject().apply {
            // AsIs matches rules against the domain without resolving it first.
            put("domainStrategy", "AsIs")
            put("rules", buildRoutingRules(siteBypass, hasRuGeo, carrier, paymentViaTunnel))
        }

    private fun buildRoutingRules(
        siteBypass: SiteBypassRoute,
        hasRuGeo: Boolean,
        carrier: CarrierRoute?,
        paymentViaTunnel: Boolean,
    ): JSONArray =
        JSONArray().apply {
            // Queries from each DNS server leave through its matching
            // outbound, ahead of any domain rule.
            put(routeRule("inboundTag", listOf(DNS_TAG_REMOTE), "proxy"))
            put(routeRule("inboundTag", listOf(DNS_TAG_LOCAL), "direct"))
            // Plain DNS on port 53, over TCP or UDP, goes to dns-out ahead of every domain and IP
            // rule.
            put(
                JSONObject().apply {
                    put("port", DEFAULT_DNS_PORT)
                    put("network", "tcp,udp")
                    put("outboundTag", "dns-out")
                },
            )
            // Port 853 is blocked on any network.
            put(
                JSONObject().apply {
                    put("port", DOT_BLOCK_PORT)
                    put("outboundTag", "block")
                },
            )
            MANDATORY_ROUTE_RULES.forEach(::put)
            // Carrier rules come before the listed-IP and private-range rules, so carrier hosts
            // always use the carrier outbound; snapshotCarrier reads them back by this
            // outboundTag.
            if (carrier != null) {
                if (carrier.domains.isNotEmpty()) {
                    put(routeRule("domain", carrier.domains.map { "domain:$it" }, "carrier"))
                }
                if (carrier.ips.isNotEmpty()) {
                    put(routeRule("ip", carrier.ips, "carrier"))
                }
            }
            // Listed IP targets are checked before the private ranges and every domain rule.
            if (siteBypass.ipTargets.isNotEmpty()) {
                put(routeRule("ip", siteBypass.ipTargets, siteBypass.listedOutbound))
            }
            put(routeRule("ip", PRIVATE_IP_RANGES, "direct"))
            // For example, paymentViaTunnel true writes outboundTag proxy, which
            // snapshotPaymentViaTunnel reads back as true.
            val paymentOutbound = if (paymentViaTunnel) "proxy" else "direct"
            put(routeRule("domain", PAYMENT_DOMAIN_MATCHERS, paymentOutbound))
            if (siteBypass.usesRussianRuleSets && hasRuGeo) {
                put(routeRule("domain", listOf(GEOSITE_CATEGORY_RU, GEOSITE_TLD_RU), "direct"))
                put(routeRule("ip", listOf(GEOIP_RU), "direct"))
            }
            // Custom domains come last, so an earlier payment or geo rule takes precedence under
            // Xray's first-match routing.
            if (siteBypass.customDomains.isNotEmpty()) {
                put(routeRule("domain", siteBypass.customDomains.map { "domain:$it" }, siteBypass.listedOutbound))
            }
        }

    /**
     * The callers skip empty lists, apart from the fixed non-empty ones.
     */
    private fun routeRule(
        field: String,
        values: List<String>,
        outboundTag: String,
    ): JSONObject =
        JSONObject().apply {
            put(field, JSONArray(values))
            put("outboundTag", outboundTag)
        }

    private fun isIpLiteral(host: String): Boolean {
        val h = host.removePrefix("[").removeSuffix("]")
        if (h.contains(':')) return true
        val octets = h.split('.')
        return octets.size == IPV4_OCTET_COUNT && octets.all { it.toIntOrNull()?.let { n -> n in 0..IPV4_OCTET_MAX } ?: false }
    }

    private fun parseHostPort(address: String): Pair<String, Int> {
        val trimmed = address.trim()
        val closingBracket = trimmed.indexOf(']')
        // closingBracket > 0 requires a ] after the opening bracket; otherwise the input falls
        // through to the colon checks.
        if (trimmed.startsWith("[") && closingBracket > 0) {
            val host = trimmed.substring(1, closingBracket)
            val portPart = trimmed.substring(closingBracket + 1).removePrefix(":")
            return host to portPart.toPortOrDefault()
        }
        if (trimmed.count { it == ':' } > 1) {
            return trimmed to DEFAULT_DNS_PORT
        }
        val separator = trimmed.lastIndexOf(':')
        if (separator <= 0) {
            return trimmed to DEFAULT_DNS_PORT
        }
        return trimmed.substring(0, separator) to trimmed.substring(separator + 1).toPortOrDefault()
    }

    /**
     * Non-numbers and values outside 1..65535 give the default instead of an error.
     */
    private fun String.toPortOrDefault(): Int = toIntOrNull()?.takeIf { it in MIN_PORT..MAX_PORT } ?: DEFAULT_DNS_PORT
}
