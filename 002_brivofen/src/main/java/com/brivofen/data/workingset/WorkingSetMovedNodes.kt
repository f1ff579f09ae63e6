package com.brivofen.data.workingset

import com.brivofen.data.VpnServer

/**
 * Working-set nodes whose address in the document differs from the catalogue entry with the
 * same id, where both are IP literals of the same family. Hot nodes are checked leg by leg
 * (VLESS, VLESS XHTTP, Hysteria2); cold entries only for ids that are not hot.
 */
fun movedNodes(
    document: com.brivofen.data.workingset.WorkingSetDocument,
    catalogue: List<com.brivofen.data.VpnServer>,
): List<MovedNode> {
    // Canonical IP literal per catalogued server id.
    val listed = catalogue.mapNotNull { server -> server.ipAddress?.let { IpLiterals.canonical(it) }?.let { server.id to it } }.toMap()
    // With no catalogued IP literal there is nothing to compare against.
    if (listed.isEmpty()) return emptyList()
    // Keyed by id, so a repeated id keeps only its last detected move.
    val moved = mutableMapOf<String, MovedNode>()
    document.hot.forEach { node ->
        // The first leg that shows a move decides.
        val leg = listOfNotNull(
            node.vless?.let { parseVlessUri(it) }?.serverAddress,
            node.vlessXhttp?.let { parseVlessUri(it) }?.serverAddress,
            node.hysteria2?.let { parseHysteria2Uri(it) }?.serverAddress,
        ).firstNotNullOfOrNull { movedNodeOf(node.serverId, it, listed) }
        // A hot node whose legs all match, or fail to parse, adds nothing.
        if (leg != null) moved[node.serverId] = leg
    }
    // Cold entries are compared by host; ids already present in hot are skipped.
    val hotIds = document.hot.mapTo(mutableSetOf()) { it.serverId }
    document.cold.forEach { entry ->
        if (entry.serverId !in hotIds) movedNodeOf(entry.serverId, entry.host, listed)?.let { moved[entry.serverId] = it }
    }
    // Entries follow the order in which each id was first recorded.
    return moved.values.toList()
}

private fun movedNodeOf(serverId: String, address: String, listed: Map<String, String>): MovedNode? {
    // Ids missing from the catalogue, or catalogued without an IP literal, never count as moved.
    val listedAddress = listed[serverId] ?: return null
    // Both sides are compared canonicalized; only a differing literal of the same family counts.
    val documentAddress = IpLiterals.canonical(address)?.takeIf { it != listedAddress && IpLiterals.sameFamily(it, listedAddress) }
    return documentAddress?.let { MovedNode(serverId, it, listedAddress) }
}
