package com.brivofen.data

import com.brivofen.data.server.ServerTier

/**
 * Equality covers every field, so copies of one server with different load or latency are not
 * equal.
 */
data class VpnServer(
    val id: String,
    val country: String,
    val city: String,
    val flag: String,
    val load: Int = 0,
    val address: String? = null,
    val port: Int = 443,
    val isActive: Boolean = true,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val isVisible: Boolean = true,
    val isoCountryCode: String? = null,
    val publicKey: String? = null,
    val ipAddress: String? = null,
    val tier: ServerTier = ServerTier.FREE,
    /** true — нода в списке, но недоступна к подключению. */
    val locked: Boolean = false,
    val servesWhitelistBypass: Boolean = false,
    /** Нода обслуживает Xdrive. */
    val servesXdrive: Boolean = false,
    /** Xdrive on this node is open to free accounts. */
    val servesFreeXdrive: Boolean = false,
    /** Node serves the MASQUE leg. */
    val servesMasque: Boolean = false,
    /** Virtual whitelist-bypass row. */
    val isWhitelistBypass: Boolean = false,
    /** Virtual Xdrive row. */
    val isXdrive: Boolean = false,
    /** Виртуальная строка ws-sidecar. */
    val isWebSocket: Boolean = false,
    /** Latency in ms; `null` when unknown. */
    val latencyMs: Int? = null,
    val isLatencyEstimated: Boolean = false,
    val isLatencyPending: Boolean = false,
) {
    val flagEmoji: String get() = flag
    /**
     * Depends only on tier, independent of the isWhitelistBypass row flag.
     */
    val isWhitelist: Boolean get() = tier == ServerTier.WHITELIST
    /** ISO 3166-1 alpha-2 for country list; prefers [isoCountryCode], else first 2 chars. */
    val countryCode: String get() = (isoCountryCode ?: country.take(2)).uppercase()
    /**
     * Both host and serverAddress mirror address and are null when it is unset.
     */
    val host: String? get() = address
    val serverAddress: String? get() = host
    /**
     * Formatted as "city, country".
     */
    val displayName: String get() = "$city, $country"

    /** ws-sidecar id (drop the `ws:` row-id prefix). */
    val webSocketNodeId: String?
        get() = if (isWebSocket) id.removePrefix(WEB_SOCKET_ID_PREFIX) else null

    /** Node id of the bypass row (drop the `wb:` row-id prefix). */
    val whitelistBypassNodeId: String?
        get() = if (isWhitelistBypass) id.removePrefix(WHITELIST_BYPASS_ID_PREFIX) else null

    /** Node id of the Xdrive row (drop the `xd:` row-id prefix). */
    val xdriveNodeId: String?
        get() = if (isXdrive) id.removePrefix(XDRIVE_ID_PREFIX) else null

    /** Any row not backed by a real server entry: whitelist-bypass, Xdrive
     *  or ws-sidecar rows. */
    val isSyntheticRow: Boolean
        get() = isWebSocket || isWhitelistBypass || isXdrive

    /**
     * Row ids round-trip through these prefixes: webSocketRowId("n1") gives "ws:n1", and
     * webSocketNodeId returns "n1" only when isWebSocket is set, since the prefix alone does not
     * mark a row.
     */
    companion object {
        private const val WEB_SOCKET_ID_PREFIX = "ws:"
        private const val WHITELIST_BYPASS_ID_PREFIX = "wb:"
        private const val XDRIVE_ID_PREFIX = "xd:"

        /** Row id for a ws-sidecar node. */
        fun webSocketRowId(nodeId: String): String = "$WEB_SOCKET_ID_PREFIX$nodeId"

        /** Row id for a whitelist-bypass node. */
        fun whitelistBypassRowId(nodeId: String): String = "$WHITELIST_BYPASS_ID_PREFIX$nodeId"

        /** Row id for an Xdrive node. */
        fun xdriveRowId(nodeId: String): String = "$XDRIVE_ID_PREFIX$nodeId"
    }
}
