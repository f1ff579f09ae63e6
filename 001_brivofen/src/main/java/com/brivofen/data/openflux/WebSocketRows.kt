package com.brivofen.data.openflux

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ServerTier

private const val COUNTRY_CODE_LENGTH = 2

/**
 * Map the relay's node list to ready-to-merge "WebSocket (WL Bypass)" picker
 * rows.
 *
 * Nodes are kept when available, or when they are the currently held server,
 * and are mapped in the relay's order; nothing is re-ranked here.
 *
 * Each kept node's display label comes from the matching whitelist catalogue
 * entry (non-synthetic, whitelist or whitelist-bypass), located by server id.
 * Nodes without such an entry are dropped. The row's flag / lat / lon /
 * [VpnServer.isoCountryCode] mirror that catalogue entry.
 */
fun webSocketRows(
    nodes: List<OpenFluxNode>,
    catalogue: List<VpnServer>,
    heldServerId: String?,
): List<VpnServer> {
    if (nodes.isEmpty()) return emptyList()

    // If two catalogue rows share an id, associateBy keeps the later one.
    val byId = catalogue
        .filter { (it.isWhitelist || it.servesWhitelistBypass) && !it.isSyntheticRow }
        .associateBy { it.id }

    // The held server survives even when unavailable, but is still dropped without a catalogue
    // match.
    return nodes
        .filter { it.available || it.serverId == heldServerId }
        .mapNotNull { node -> byId[node.serverId]?.let { node.toWebSocketRow(it) } }
}

/**
 * A blank catalogue city falls back to the node's city. The iso code falls back to the node's code
 * only at two letters, so "de" gives "DE" and "deu" gives null.
 */
private fun OpenFluxNode.toWebSocketRow(catalogueRow: VpnServer) = VpnServer(
    id = VpnServer.webSocketRowId(serverId),
    country = catalogueRow.country,
    city = catalogueRow.city.ifBlank { city },
    flag = catalogueRow.flag,
    lat = catalogueRow.lat,
    lon = catalogueRow.lon,
    isWebSocket = true,
    isoCountryCode = catalogueRow.isoCountryCode
        ?: countryCode.uppercase().takeIf { it.length == COUNTRY_CODE_LENGTH },
    tier = ServerTier.WHITELIST,
    servesWhitelistBypass = true,
)
