package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.network.probe.LatencyProbe
import com.brivofen.data.settings.ProtocolPreference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The probe-and-score phase of server selection.
 *
 * Probes the planner's top-[SHORTLIST_K] shortlist, ranks it by saturation-weighted effective
 * latency ([ConnectLatencyScorer]) and logs a best-first diagnostic row. Every reading is recorded
 * in [serverLatencyTracker], and the whole probe phase is bounded by [PROBE_BUDGET_MS].
 */
internal class ConnectScoring(
    private val connectionCandidatePlanner: ConnectionCandidatePlanner,
    private val serverLatencyTracker: ServerLatencyTracker,
    private val latencyProbe: LatencyProbe,
    private val log: (String) -> Unit = {},
) {
    /**
     * Probes the shortlist and returns the effective latency of every shortlisted server that has a
     * fresh measurement or a reusable cached reading, keyed by server id.
     */
    suspend fun probeAndScore(
        servers: List<VpnServer>,
        preferred: VpnServer?,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode> = emptyMap(),
        avoidServerIds: List<String>,
        paidPoolsAllowed: Boolean,
    ): Map<String, Int> {
        // Let the planner rank by warm effective latency only when enough servers have a warm
        // reading; otherwise it gets an empty map.
        val warm = serverLatencyTracker.warmEffectiveLatency(servers)
        // With the denominator 2, the warm map is used when at least half the pool is warm. For 10
        // servers, 5 warm readings give 10 >= 10, but 4 give 8 < 10, so the planner gets an empty
        // map.
        val useWarm = warm.size * WARM_DRY_PASS_COVERAGE_DEN >= servers.size
        val prefiltered = connectionCandidatePlanner.plan(servers, preferred, protocolPref, countryKey,
            latency = if (useWarm) warm else emptyMap(),
            avoidServerIds = avoidServerIds, offlineNodes = offlineNodes,
            paidPoolsAllowed = paidPoolsAllowed)

        // The first SHORTLIST_K distinct servers of the planned candidates.
        val shortlist = prefiltered.map { it.server }
            .distinctBy { it.id }.take(SHORTLIST_K)
        // Returning here skips probing, recording and the diagnostic log.
        if (shortlist.isEmpty()) return emptyMap()

        // Cold offline nodes and whitelist servers are never probed; the rest are probed only when
        // their cached reading is missing or stale, and reuse the cache otherwise.
        val coldIds = offlineNodes.filterValues { it.isCold }.keys
        val unprobedIds = coldIds + shortlist.filter { server ->
            server.isWhitelist || offlineNodes[server.id]?.whitelist == true
        }.mapTo(HashSet()) { it.id }
        val cached = serverLatencyTracker.results.value
        val toProbe = shortlist.filter { server ->
            server.id !in unprobedIds && run {
                val entry = cached[server.id]
                entry == null || serverLatencyTracker.isStale(entry)
            }
        }
        val toProbeIds = toProbe.mapTo(HashSet()) { it.id }

        // At most 8 probes run at once, and the whole phase is bounded by PROBE_BUDGET_MS.
        val acc = MutableStateFlow<Map<String, Int?>>(emptyMap())
        if (toProbe.isNotEmpty()) {
            // When the budget expires, withTimeoutOrNull cancels the outstanding probes; whatever was
            // measured by then is kept.
            withTimeoutOrNull(PROBE_BUDGET_MS) {
                coroutineScope {
                    val gate = Semaphore(8)
                    for (server in toProbe) {
                        // A server with no non-blank host is skipped without a reading. It stays
                        // in toProbeIds, so neither a probe nor the cache scores it.
                        val host = (server.ipAddress ?: server.address)?.takeIf { it.isNotBlank() } ?: continue
                        launch {
                            val rtt = probeOne(gate, host, server.port)
                            // update retries on contention, so concurrent probes can't drop each
                            // other's entries. A probe cancelled by the budget never gets here, so
                            // it is absent rather than recorded as null.
                            acc.update { it + (server.id to rtt) }
                        }
                    }
                }
            }
        }
        val measured = acc.value

        // Record every reading, including timeouts (null), with the tracker.
        for ((id, rtt) in measured) serverLatencyTracker.record(id, rtt)

        // Fresh measurement wins, else the cached reading of a server that wasn't due for a probe;
        // unprobed ids are omitted.
        val scored = resolveScores(shortlist, cached, toProbeIds, measured, unprobedIds)

        return scoreAndLog(countryKey, servers, shortlist, scored)
    }

    private data class Scored(val rtt: Int?, val source: String)

    private fun resolveScores(shortlist: List<VpnServer>, cached: Map<String, ServerLatencyTracker.LatencyEntry>, toProbeIds: Set<String>, measured: Map<String, Int?>, skipIds: Set<String>): Map<String, Scored> {
        val scored = linkedMapOf<String, Scored>()
        for (server in shortlist) {
            if (server.id in skipIds) continue
            when {
                // This uses containsKey rather than a null check, because a timeout (null) is a
                // real fresh reading and must win over any cached value.
                measured.containsKey(server.id) -> scored[server.id] = Scored(measured[server.id], "probe")
                // A server that was due for a probe but got no reading keeps its stale cache entry
                // out of the result, so it is omitted.
                server.id !in toProbeIds && cached.containsKey(server.id) ->
                    scored[server.id] = Scored(cached.getValue(server.id).latencyMs, "cache")
                else -> {}
            }
        }
        return scored
    }

    /**
     * Computes the effective latency of every scored shortlist server and logs a best-first table,
     * tagging servers of the pool with load >= 90% that didn't make the shortlist as load-sunk.
     */
    private fun scoreAndLog(countryKey: String, servers: List<VpnServer>, shortlist: List<VpnServer>, scored: Map<String, Scored>): Map<String, Int> {
        // Effective (saturation-weighted) latency per scored candidate; unscored ones are omitted.
        val effLat = linkedMapOf<String, Int>()
        val diag = shortlist.map { server ->
            val s = scored[server.id]
            if (s == null) {
                // Int.MAX_VALUE sorts omitted rows after every scored one. The sort is stable, so
                // ties keep shortlist order.
                Int.MAX_VALUE to "${server.id} rtt=n/a load=${server.load}% eff=MAX(omit)"
            } else {
                val eff = ConnectLatencyScorer.effectiveLatency(s.rtt, server.load)
                effLat[server.id] = eff
                val rttStr = if (s.rtt == null) "timeout" else "${s.rtt}ms"
                eff to "${server.id} rtt=$rttStr/${s.source} load=${server.load}% eff=$eff"
            }
        }.sortedBy { it.first }.joinToString(" | ") { it.second }

        // Servers of the pool with load >= 90% that are not on the shortlist.
        val sid = shortlist.map { it.id }.toSet()
        // Only the log uses this list; it never changes the returned map.
        val saturated = servers.filter { it.load >= 90 && it.id !in sid }
        val saturatedNote = if (saturated.isEmpty()) "" else
            " || " + "load-sunk(load>=90%): " + saturated.joinToString(", ") { "${it.id}(${it.load}%)" }

        log("country=$countryKey shortlist=${shortlist.size} best-first: $diag$saturatedNote")
        return effLat
    }

    /**
     * Measures the latency to [host]:[port] while holding a permit of [gate]. Cancellation is
     * propagated; any other failure is isolated to this probe and returns null (timeout).
     */
    internal suspend fun probeOne(gate: Semaphore, host: String, port: Int): Int? = gate.withPermit {
        try {
            // This checks for cancellation once the permit is held, so no probe starts after the
            // budget has expired.
            coroutineContext.ensureActive()
            // The per-probe limit of 2000 ms is longer than PROBE_BUDGET_MS, so in practice the
            // phase budget cuts off slow probes first.
            latencyProbe.measureLatencyMs(host, port, 2000L)
        } catch (e: CancellationException) {
            // Rethrowing keeps a budget cancellation from being turned into a null reading that
            // would be stored as a timeout.
            throw e
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
            null
        }
    }

    companion object {
        /** Maximum number of candidates probed and scored. */
        const val SHORTLIST_K = 8

        /**
         * Coverage rule denominator: the planner ranks by warm effective latency only when at least
         * 1/[WARM_DRY_PASS_COVERAGE_DEN] of the servers have a warm reading.
         */
        const val WARM_DRY_PASS_COVERAGE_DEN = 2

        /** Hard bound on the whole probe phase. */
        const val PROBE_BUDGET_MS = 1200L
    }
}
