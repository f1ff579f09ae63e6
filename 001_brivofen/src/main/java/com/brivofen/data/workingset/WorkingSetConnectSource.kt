package com.brivofen.data.workingset

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.OfflineNode
import com.brivofen.data.server.ServerTier
import com.brivofen.data.server.parseServerTier
import com.brivofen.util.countryCodeToFlag
import com.brivofen.vpn.Hysteria2Params
import com.brivofen.vpn.XdriveParams
import com.brivofen.vpn.XrayParams
import com.brivofen.vpn.toXdriveParams

import java.util.Locale

import kotlin.time.Clock

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Country codes are exactly two characters, as in "DE".
 */
private const val COUNTRY_CODE_LENGTH = 2

/** Transport names of the XHTTP family. */
private val XHTTP_TRANSPORTS = setOf("xhttp", "splithttp")

/**
 * The offline connect view derived from the persisted working-set document. The document is parsed
 * once per published instance, and every accessor reads that parse, so nothing here serves leg
 * parameters the current document does not list.
 *
 * Hot legs are parsed from their URIs. Cold legs are hysteria2 legs with the document's ticket in
 * the password slot.
 */
class WorkingSetConnectSource(
    private val documentNow: () -> WorkingSetDocument?,
    private val nowSeconds: () -> Long = { Clock.System.now().epochSeconds },
) {
    /** Re-derive only when the repository publishes a different document instance. */
    private val parsed = MutableStateFlow<ParsedDocument?>(null)

    constructor(
        repository: WorkingSetRepository,
        nowSeconds: () -> Long = { Clock.System.now().epochSeconds },
    ) : this(repository::documentNow, nowSeconds)

    /** True when the document yields at least one usable node. */
    fun isActive(): Boolean = snapshot().nodes.isNotEmpty()

    /** The offline servers, shaped as catalogue rows. */
    fun servers(): List<VpnServer> = snapshot().servers

    /**
     * The (`snapshot_id`, `order_rev`) of the current document, or null when there is no document
     * or its snapshot id is blank.
     */
    fun documentOrder(): DocumentOrder? {
        val document = snapshot().document ?: return null
        // A document with a blank or missing snapshot id yields no order, even though its nodes
        // are still served.
        val snapshotId = document.snapshotId?.takeIf { it.isNotBlank() } ?: return null
        return DocumentOrder(snapshotId = snapshotId, orderRev = document.orderRev)
    }

    /**
     * The offline leg state per node. Once the document's `refresh_after` deadline has passed, the
     * nodes are reported without their rank.
     */
    fun offlineNodes(): Map<String, OfflineNode> {
        val snapshot = snapshot()
        // A missing, zero or negative `refresh_after` means no deadline. The deadline is
        // inclusive: with `refresh_after` = 1000, a read at second 1000 already drops the rank.
        val deadlined = snapshot.document?.refreshAfter?.let { it > 0L && nowSeconds() >= it } ?: false
        return if (deadlined) snapshot.unrankedOfflineNodes else snapshot.offlineNodes
    }

    /**
     * The catalogue a plan is computed over while offline: the cached servers, followed by the
     * offline servers whose ids the cache does not already contain.
     */
    fun mergeForPlanning(cached: List<VpnServer>): List<VpnServer> {
        val offline = servers()
        if (offline.isEmpty()) return cached
        val cachedIds = cached.mapTo(mutableSetOf()) { it.id }
        // Cached rows keep their order and win on id clashes. Example: cached [a, b] and offline
        // [b, c] give [a, b, c], with b taken from the cache.
        return cached + offline.filterNot { it.id in cachedIds }
    }

    /**
     * The dialable leg for [serverId] on [protocol], or null when the document does not provide
     * that protocol for that node.
     */
    fun resolve(serverId: String, protocol: ConcreteProtocol): OfflineConnection? {
        val node = snapshot().nodes[serverId] ?: return null
        return when (protocol) {
            ConcreteProtocol.XRAY ->
                node.xray?.let { xray ->
                    OfflineConnection.XrayConnection(serverId, node.tier, xray)
                }
            ConcreteProtocol.XRAY_XHTTP ->
                node.xrayXhttp?.let { xray ->
                    OfflineConnection.XrayConnection(serverId, node.tier, xray, ConcreteProtocol.XRAY_XHTTP)
                }
            ConcreteProtocol.HYSTERIA2 ->
                node.hysteria2?.let { hysteria ->
                    OfflineConnection.Hysteria2Connection(serverId, node.tier, hysteria)
                }
            ConcreteProtocol.XRAY_WHITELIST_BYPASS ->
                node.xrayWhitelistBypass?.let { xray ->
                    OfflineConnection.XrayConnection(serverId, node.tier, xray, ConcreteProtocol.XRAY_WHITELIST_BYPASS)
                }
            // The document carries no offline leg for these protocols.
            ConcreteProtocol.XRAY_XDRIVE, ConcreteProtocol.WEBSOCKET, ConcreteProtocol.XRAY_MASQUE -> null
        }
    }

    /** XDrive leg parameters for a node listed in the current document, or null. */
    fun xdriveParamsFor(serverId: String): XdriveParams? = snapshot().nodes[serverId]?.xdrive

    private fun snapshot(): ParsedDocument {
        val document = documentNow()
        if (document == null) return ParsedDocument.EMPTY
        val memoised = parsed.value
        // The memo is keyed by instance identity, not equality. A structurally equal document
        // published as a new instance is parsed again, and a null document leaves the memo
        // untouched.
        if (memoised != null && memoised.document === document) return memoised
        val fresh = ParsedDocument.of(document)
        parsed.value = fresh
        return fresh
    }

    /** A node parsed from the document: one leg per protocol that can be dialled, plus country. */
    private class ParsedNode(
        val serverId: String,
        val tier: NodeTier,
        val country: String?,
        val xray: XrayParams?,
        val xrayXhttp: XrayParams?,
        val xrayWhitelistBypass: XrayParams?,
        val xdrive: XdriveParams?,
        val hysteria2: Hysteria2Params?,
        /** Rank carried from the node row. */
        val rank: Int? = null,
        /** Soft flag carried from the node row. */
        val soft: Boolean = false,
        /** The tier this document places the server in. */
        val accessTier: ServerTier = ServerTier.FREE,
    ) {
        /**
         * Only xray, xhttp and hysteria2 count as legs here. A node's whitelist-bypass and xdrive
         * legs never appear in its offline node's legs, even though resolve can return a
         * whitelist-bypass connection.
         */
        val protocols: Set<ConcreteProtocol> = buildSet {
            if (xray != null) add(ConcreteProtocol.XRAY)
            if (xrayXhttp != null) add(ConcreteProtocol.XRAY_XHTTP)
            if (hysteria2 != null) add(ConcreteProtocol.HYSTERIA2)
        }

        fun toServer(): VpnServer {
            // A missing country becomes the empty code, which also leaves isoCountryCode null.
            // Example: "gb" becomes "GB" with isoCountryCode "GB", and "usa" becomes "USA" with
            // isoCountryCode null.
            val code = country?.uppercase(Locale.ROOT) ?: ""
            // Address and port come from the first dialable leg: xray, then xhttp, then hysteria2.
            val vless = xray ?: xrayXhttp
            val address = vless?.serverAddress ?: hysteria2?.serverAddress ?: ""
            // The port follows the same leg order as the address, so both come from the same leg.
            // The empty address and zero port cannot occur for parsed nodes, because each node has
            // at least one of these legs.
            val port = xray?.serverPort ?: xrayXhttp?.serverPort ?: hysteria2?.serverPort ?: 0
            return VpnServer(
                id = serverId,
                country = code,
                city = "",
                flag = countryCodeToFlag(code),
                address = address,
                port = port,
                isActive = true,
                // Only a two-letter code counts as an ISO country code.
                isoCountryCode = code.takeIf { it.length == COUNTRY_CODE_LENGTH },
                tier = accessTier,
            )
        }
    }

    /**
     * One parse of the document. The servers and offline nodes are built eagerly; the unranked
     * variant is built on first use.
     */
    private class ParsedDocument(
        val document: WorkingSetDocument?,
        val nodes: Map<String, ParsedNode>,
    ) {
        /**
         * The servers follow the node map's insertion order: hot nodes in document order, then
         * cold ones.
         */
        val servers: List<VpnServer> = nodes.values.map(ParsedNode::toServer)

        val offlineNodes: Map<String, OfflineNode> =
            nodes.mapValues { (_, node) ->
                OfflineNode(
                    isCold = node.tier == NodeTier.COLD,
                    protocols = node.protocols,
                    rank = node.rank,
                    soft = node.soft,
                    whitelist = node.accessTier == ServerTier.WHITELIST,
                )
            }

        /** Lazy: built only when a deadlined document is read. */
        val unrankedOfflineNodes: Map<String, OfflineNode> by lazy {
            // Only the rank is dropped. The cold, legs, soft and whitelist fields carry over
            // unchanged.
            offlineNodes.mapValues { (_, node) -> node.copy(rank = null) }
        }

        companion object {
            /**
             * EMPTY holds no document, so documentOrder returns null for it and the memo identity
             * check never matches it.
             */
            val EMPTY = ParsedDocument(document = null, nodes = emptyMap())

            fun of(document: WorkingSetDocument): ParsedDocument {
                val nodes = LinkedHashMap<String, ParsedNode>()
                // Hot nodes claim a server id first; a later entry for the same id is ignored.
                for (node in document.hot) {
                    // Hot entries go first, so a cold entry for the same server id loses. Among
                    // hot entries, the first one listed wins.
                    claim(nodes, parseHot(node))
                }
                // Cold nodes are only usable with a ticket.
                if (document.ticket.isNotBlank()) {
                    for (node in document.cold) {
                        claim(nodes, parseCold(node, document.ticket))
                    }
                }
                return ParsedDocument(document, nodes)
            }

            private fun parseHot(node: HotNode): ParsedNode? {
                if (node.serverId.isBlank()) return null
                // Each leg is parsed on its own. An unparseable URI drops only that leg, not the
                // whole node.
                val xray = node.vless?.let(::parseVlessUri)
                val xhttp = node.vlessXhttp?.let(::parseXhttpLeg)
                val bypass = node.vlessBypass?.let(::parseWhitelistBypassLeg)
                val xdrive = node.xdrive?.toXdriveParams(null)
                val hysteria2 = node.hysteria2?.let(::parseHysteria2Uri)
                // A hot node whose only legs are whitelist-bypass or xdrive is dropped, so the
                // node map never holds a node without one of the three counted legs.
                if (xray == null && xhttp == null && hysteria2 == null) return null
                return ParsedNode(
                    serverId = node.serverId,
                    tier = NodeTier.HOT,
                    country = node.country,
                    xray = xray,
                    xrayXhttp = xhttp,
                    xrayWhitelistBypass = bypass,
                    xdrive = xdrive,
                    hysteria2 = hysteria2,
                    rank = node.rank,
                    soft = node.soft,
                    accessTier = parseServerTier(node.accessTier),
                )
            }

            /**
             * Parse the xhttp leg, keeping it only when it uses an xhttp transport with reality.
             * The path of an accepted leg is cleared.
             */
            private fun parseXhttpLeg(uri: String): XrayParams? {
                val parsed = parseVlessUri(uri) ?: return null
                // The xhttp leg needs an xhttp transport and reality. The bypass leg below needs
                // an xhttp transport without reality, so one URI can satisfy at most one of the
                // two.
                if (parsed.transport !in XHTTP_TRANSPORTS || !parsed.usesReality) return null
                // An accepted xhttp leg keeps everything from the URI except its path.
                return parsed.copy(path = "")
            }

            /**
             * Parse the whitelist-bypass leg: like [parseXhttpLeg], but keeping only xhttp links
             * without reality. The path of an accepted leg is cleared.
             */
            private fun parseWhitelistBypassLeg(uri: String): XrayParams? {
                val parsed = parseVlessUri(uri) ?: return null
                if (parsed.transport !in XHTTP_TRANSPORTS || parsed.usesReality) return null
                return parsed.copy(path = "")
            }

            private fun parseCold(node: ColdNode, ticket: String): ParsedNode? {
                if (!node.isUsable()) return null
                return ParsedNode(
                    serverId = node.serverId,
                    tier = NodeTier.COLD,
                    country = node.country,
                    xray = null,
                    xrayXhttp = null,
                    xrayWhitelistBypass = null,
                    xdrive = null,
                    hysteria2 = coldParams(node, ticket),
                    rank = node.rank,
                    soft = node.soft,
                    accessTier = parseServerTier(node.accessTier),
                )
            }

            /**
             * The hysteria2 leg of a cold node, with the ticket in the password slot. A blank SNI
             * falls back to the host; a blank pin or port range is treated as absent.
             */
            private fun coldParams(node: ColdNode, ticket: String): Hysteria2Params {
                val sni = node.sni?.takeIf { it.isNotBlank() } ?: node.host
                val pinSha256 = node.pinSha256?.takeIf { it.isNotBlank() }
                val mport = node.mport?.takeIf { it.isNotBlank() }
                return Hysteria2Params(
                    serverAddress = node.host,
                    serverPort = node.port,
                    password = ticket,
                    sni = sni,
                    insecure = node.insecure,
                    pinSha256 = pinSha256,
                    dnsOptions = null,
                    serverPorts = mport,
                )
            }

            private fun claim(nodes: MutableMap<String, ParsedNode>, parsed: ParsedNode?) {
                // The first claim for an id wins. A null parse, meaning a rejected node, claims
                // nothing.
                if (parsed != null && parsed.serverId !in nodes) nodes[parsed.serverId] = parsed
            }
        }
    }
}
