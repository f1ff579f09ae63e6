package com.brivofen.data.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectSpread
import com.brivofen.data.server.OfflineNode
import com.brivofen.data.server.isInadmissible
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.server.xdriveRows
import com.brivofen.data.settings.ProtocolPreference
import kotlinx.coroutines.flow.first

/**
 * Resolves the sweep plan: the ordered target list, the per-server leading
 * protocol, the focused head, and the cold nodes (counted, not swept).
 * The ordering puts the focused head first.
 */
internal class RealDelayTargets(private val d: RealDelaySweeper.Deps) {

    suspend fun resolve(): TargetSet? {
        val catalogue = d.serverRepository.cachedServers()
        // An empty catalogue gives null rather than an empty plan.
        if (catalogue.isEmpty()) return null

        val offline = d.workingSet.offlineNodes()
        val pref = d.protocolPreferences.protocolFlow.first()
        val country = d.countryProvider.isoCountry()
        val paidPoolsAllowed = paidPoolsAllowed(d.subscriptionSource.tier.value, d.subscriptionSource.tierConfirmed.value)
        val inputs = Inputs(catalogue, offline, pref, country, paidPoolsAllowed)

        // Inadmissible nodes are excluded from sweeping.
        val admissible = catalogue.filterNot { isInadmissible(it, paidPoolsAllowed, offline) }
        val eligible = admissible.filter { it.isActive && !it.host.isNullOrBlank() }

        // Cold nodes are not swept; they are only counted.
        val (cold, warm) = eligible.partition { offline[it.id]?.isCold == true }

        // Per-server sweep layers come from the planner.
        val leading = d.planner.leadingProtocols(warm, pref, country, offline)

        // The focused head: the planner's top picks, the current server and the
        // last-good pins, limited to the servers being measured.
        val head = run {
            // The head is planned over the merged catalogue, not only warm nodes, so its picks are
            // filtered down to warm servers afterwards.
            val planned = d.workingSet.mergeForPlanning(catalogue)
            val latency = d.latencyTracker.warmEffectiveLatency(planned)
            val plans = d.planner.plan(planned, null, pref, country, latency, offlineNodes = offline, paidPoolsAllowed = paidPoolsAllowed)
            // Duplicates are dropped before take(8), so a server planned twice does not use up a
            // slot.
            val planIds = plans.map { it.server.id }.distinct().take(8)
            val pinIds = d.lastGoodStore.get(country).map { it.serverId }
            val current = listOfNotNull(d.connectedServerId())
            (planIds + current + pinIds)
                .distinct()
                .filter { it in warm.mapTo(HashSet()) { s -> s.id } }
        }

        // Servers outside the head all share rank head.size, so they sort after every head entry
        // and the head keeps its own order.
        val headIndex = head.withIndex().associate { (i, v) -> v to i }
        val latency = d.latencyTracker.warmEffectiveLatency(warm)
        val tieSeed = d.autoSpreadStore.seed()
        // Ordering runs head rank, then non-whitelist before whitelist, then home country first
        // (skipped when the country is empty), then lower latency with unknown latency last, then
        // a seeded tie-break.
        val ordered = warm.sortedWith(
            compareBy<VpnServer> { headIndex[it.id] ?: head.size }
                .thenBy { if (it.isWhitelist || offline[it.id]?.whitelist == true) 1 else 0 }
                .thenByDescending { country.isNotEmpty() && it.countryCode.equals(country, ignoreCase = true) }
                .thenBy { latency[it.id] ?: Int.MAX_VALUE }
                .thenBy { ConnectSpread.tieBreakKey(tieSeed, country, it.id) },
        )

        // Servers the planner gave no layers get an empty protocol list.
        val targets = ordered.map { SweepTarget(it, leading[it.id].orEmpty()) }
        // admissibleIds is built from the admissible list, so it also holds cold, inactive and
        // hostless servers.
        return TargetSet(
            ordered = targets,
            headIds = head.toSet(),
            coldIds = cold.mapTo(HashSet()) { it.id },
            admissibleIds = admissible.mapTo(HashSet()) { it.id },
            xdrive = xdriveTargets(inputs, ordered),
        )
    }

    /**
     * The unlocked xdrive scan rows whose xdrive node has params in the working
     * set, ordered by the position of that node in the ordered targets.
     */
    private fun xdriveTargets(inputs: Inputs, ordered: List<VpnServer>): List<SweepTarget> {
        if (!d.probeXdrive || !inputs.paidPoolsAllowed) return emptyList()
        val position = ordered.withIndex().associate { (i, s) -> s.id to i }
        // paidPoolsAllowed is already known true here because of the check above.
        return xdriveRows(inputs.catalogue, paidPoolsAllowed = true)
            .filter { !it.locked }
            .filter { row -> row.xdriveNodeId?.let { d.workingSet.xdriveParamsFor(it) } != null }
            .sortedBy { position[it.xdriveNodeId] ?: Int.MAX_VALUE }
            .map { SweepTarget(it, listOf(ConcreteProtocol.XRAY_XDRIVE)) }
    }

    private class Inputs(
        val catalogue: List<VpnServer>,
        val offlineNodes: Map<String, OfflineNode>,
        val protocolPref: ProtocolPreference,
        val countryKey: String,
        val paidPoolsAllowed: Boolean,
    )
}
