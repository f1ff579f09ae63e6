/*
 * Picks how whitelist-bypass and xdrive rows are used when connecting. It pairs a pick with the
 * row serving the same node in the other role, reads real-delay verdicts to judge whether the
 * network only lets xdrive through, and builds last-resort candidate lists. xdriveRows and
 * whitelistBypassRows supply the rows, and RealDelayVerdicts.classOf rates a row over a set of
 * legs. xdriveLeadsAutoWalk builds on isXdriveNetwork, and both last-resort helpers return empty
 * while the whitelist legs are closed.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.RealDelayVerdicts
import com.brivofen.data.realdelay.RealVerdict

/** Maximum number of whitelist-bypass rows offered as a last resort. */
const val WHITELIST_BYPASS_LAST_RESORT_MAX = 2

/**
 * The ordinary concretes. A verified one on a real row means the network is not a whitelist one.
 */
private val ORDINARY_LEGS = listOf(
    ConcreteProtocol.XRAY,
    ConcreteProtocol.XRAY_XHTTP,
    ConcreteProtocol.HYSTERIA2,
)

/**
 * Dial order for one pick. Without a sibling only the pick is dialled. An XRAY_XDRIVE sibling leads
 * and the pick follows. Any other sibling follows the pick.
 */
fun whitelistLegOrder(
    picked: ConnectionCandidate,
    catalogue: List<VpnServer>?,
): List<ConnectionCandidate> {
    // A null catalogue is read as empty, so no sibling is found and only the pick is returned.
    val sibling = whitelistSiblingOf(picked.server, catalogue.orEmpty())
        ?: return listOf(picked)
    return if (sibling.protocol == ConcreteProtocol.XRAY_XDRIVE) {
        listOf(sibling, picked)
    } else {
        listOf(picked, sibling)
    }
}

/**
 * The unlocked row serving the same node in the other role (whitelist bypass ↔ xdrive), if any.
 */
fun whitelistSiblingOf(
    picked: VpnServer,
    catalogue: List<VpnServer>,
): ConnectionCandidate? = when {
    // A row flagged both ways takes this branch. Rows are matched by node id, paid pools are
    // always allowed, and the first unlocked match wins.
    picked.isWhitelistBypass -> xdriveRows(catalogue, paidPoolsAllowed = true)
        .firstOrNull { !it.locked && it.xdriveNodeId == picked.whitelistBypassNodeId }
        ?.let { ConnectionCandidate(it, ConcreteProtocol.XRAY_XDRIVE) }
    picked.isXdrive -> whitelistBypassRows(catalogue, paidPoolsAllowed = true)
        .firstOrNull { !it.locked && it.whitelistBypassNodeId == picked.xdriveNodeId }
        ?.let { ConnectionCandidate(it, ConcreteProtocol.XRAY_WHITELIST_BYPASS) }
    else -> null
}

/**
 * Whether the collected verdicts show a whitelist network. All of these must hold:
 * there are verdicts, [xdriveRow] has not FAILED on XRAY_XDRIVE, some xdrive row VERIFIED,
 * and no non-synthetic row VERIFIED on an ordinary leg.
 */
fun isXdriveNetwork(
    xdriveRow: VpnServer,
    catalogue: List<VpnServer>,
    verdicts: RealDelayVerdicts,
): Boolean {
    // The xdrive checks look only at the XRAY_XDRIVE leg, while the final check looks at
    // ORDINARY_LEGS.
    val members = listOf(ConcreteProtocol.XRAY_XDRIVE)
    // Empty verdicts return false before any classOf call. Any class other than FAILED passes for
    // xdriveRow. For example, one xdrive row VERIFIED but a real row VERIFIED on XRAY gives false,
    // because an ordinary leg got through.
    return !verdicts.isEmpty &&
        verdicts.classOf(xdriveRow.id, members) != RealVerdict.FAILED &&
        xdriveRows(catalogue, paidPoolsAllowed = true)
            .any { verdicts.classOf(it.id, members) == RealVerdict.VERIFIED } &&
        catalogue.none { !it.isSyntheticRow && verdicts.classOf(it.id, ORDINARY_LEGS) == RealVerdict.VERIFIED }
}

/**
 * Up to [WHITELIST_BYPASS_LAST_RESORT_MAX] unlocked whitelist-bypass rows, only while the whitelist
 * legs are open.
 */
fun whitelistBypassLastResort(
    catalogue: List<VpnServer>,
    whitelistLegsOpen: Boolean,
): List<ConnectionCandidate> =
    if (!whitelistLegsOpen) emptyList()
    else whitelistBypassRows(catalogue, paidPoolsAllowed = true)
        .filterNot { it.locked }
        .take(WHITELIST_BYPASS_LAST_RESORT_MAX)
        .map { ConnectionCandidate(it, ConcreteProtocol.XRAY_WHITELIST_BYPASS) }

/**
 * The first unlocked xdrive row whose XRAY_XDRIVE leg VERIFIED. The result is empty when the
 * whitelist legs are closed or there are no verdicts.
 */
fun xdriveLastResort(
    catalogue: List<VpnServer>,
    whitelistLegsOpen: Boolean,
    verdicts: RealDelayVerdicts,
): List<ConnectionCandidate> {
    if (!whitelistLegsOpen || verdicts.isEmpty) return emptyList()
    val xdrive = xdriveRows(catalogue, paidPoolsAllowed = true)
        .filterNot { it.locked }
        .firstOrNull {
            // Only VERIFIED counts, so rows with any other verdict are skipped.
            verdicts.classOf(it.id, listOf(ConcreteProtocol.XRAY_XDRIVE)) == RealVerdict.VERIFIED
        }
        ?: return emptyList()
    // The result holds at most one candidate.
    return listOf(ConnectionCandidate(xdrive, ConcreteProtocol.XRAY_XDRIVE))
}

/**
 * Whether the first xdrive candidate should lead the Auto walk. There must be no preferred server,
 * the candidate must not be avoided, and the network must read as an xdrive one ([isXdriveNetwork]).
 */
fun xdriveLeadsAutoWalk(
    xdrive: List<ConnectionCandidate>,
    catalogue: List<VpnServer>,
    verdicts: RealDelayVerdicts,
    preferred: VpnServer?,
    avoidServerIds: Collection<String>,
): Boolean {
    // An empty xdrive list gives false without reading any verdicts.
    val lead = xdrive.firstOrNull()?.server ?: return false
    // The cheap checks come first, so isXdriveNetwork runs only when there is no preferred server
    // and the lead is not avoided.
    return preferred == null &&
        lead.id !in avoidServerIds &&
        isXdriveNetwork(lead, catalogue, verdicts)
}
