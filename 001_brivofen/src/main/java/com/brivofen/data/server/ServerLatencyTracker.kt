/*
 * Measures and caches round-trip latency for each server, keyed by server id and published as a
 * StateFlow map. refresh starts a pass on the injected scope. measureAll chooses the servers whose
 * entries are missing or expired and probes them in parallel, with a semaphore capping
 * concurrency. A failed probe is stored as null latency and expires sooner than a success.
 * warmEffectiveLatency scores servers from the cached snapshot without probing.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.network.probe.LatencyProbe
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class ServerLatencyTracker(
    private val probe: LatencyProbe,
    private val scope: CoroutineScope,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    /**
     * A null latencyMs records a failed probe; measuredAt comes from timeSource, so entry age is
     * read on that clock.
     */
    data class LatencyEntry(val latencyMs: Int?, val measuredAt: TimeMark)

    private val _results = MutableStateFlow<Map<String, LatencyEntry>>(emptyMap())
    val results: StateFlow<Map<String, LatencyEntry>> = _results.asStateFlow()

    private val _inProgress = MutableStateFlow(false)
    val inProgress: StateFlow<Boolean> = _inProgress.asStateFlow()

    private val semaphore = Semaphore(MAX_CONCURRENCY)
    /**
     * Only one pass runs at a time.
     */
    private val runMutex = Mutex()

    fun refresh(servers: List<VpnServer>, force: Boolean = false) {
        scope.launch {
            if (!force) {
                // A non-forced refresh returns at once if a pass holds the lock, and it never
                // raises inProgress.
                if (!runMutex.tryLock()) return@launch
                try {
                    measureAll(servers, force = false)
                } finally {
                    runMutex.unlock()
                }
            } else {
                // A forced refresh waits for the running pass, then re-probes every given server.
                runMutex.withLock {
                    _inProgress.value = true
                    try {
                        measureAll(servers, force = true)
                    } finally {
                        _inProgress.value = false
                    }
                }
            }
        }
    }

    private suspend fun measureAll(servers: List<VpnServer>, force: Boolean) {
        val toMeasure = servers.filter { force || isStale(it.id) }
        if (toMeasure.isEmpty()) return

        // coroutineScope suspends until all the child probes finish, so the lock stays held for
        // the whole pass.
        coroutineScope {
            toMeasure.forEach { server ->
                launch {
                    semaphore.withPermit {
                        measure(server)
                    }
                }
            }
        }
    }

    private suspend fun measure(server: VpnServer) {
        // A server with no usable address is skipped and keeps any older entry.
        val address = server.ipAddress ?: server.address
        if (address.isNullOrBlank()) return
        // The mark is taken before probing, so an entry's age includes the probe's own duration.
        val measuredAt = timeSource.markNow()
        val latency = probe.measureLatencyMs(address, server.port, TIMEOUT_MS)
        // update retries on contention, so parallel probes do not overwrite each other's entries.
        _results.update { it + (server.id to LatencyEntry(latency, measuredAt)) }
    }

    fun record(serverId: String, latencyMs: Int?) {
        _results.update { it + (serverId to LatencyEntry(latencyMs, timeSource.markNow())) }
    }

    fun isStale(entry: LatencyEntry): Boolean {
        // A success goes stale after 60 s and a failure after 10 s, so unreachable servers are
        // retried sooner.
        val ttl = if (entry.latencyMs == null) FAILURE_TTL_MS else TTL_MS
        return entry.measuredAt.elapsedNow() >= ttl.toDuration(DurationUnit.MILLISECONDS)
    }

    private fun isStale(serverId: String): Boolean {
        val entry = _results.value[serverId] ?: return true
        return isStale(entry)
    }

    fun warmEffectiveLatency(servers: List<VpnServer>): Map<String, Int> {
        val snapshot = _results.value
        return buildMap(servers.size) {
            servers.forEach { server ->
                val entry = snapshot[server.id] ?: return@forEach
                put(
                    server.id,
                    ConnectLatencyScorer.effectiveLatency(
                        rttMs = entry.latencyMs,
                        loadPct = server.load,
                    ),
                )
            }
        }
    }

    companion object {
        const val TTL_MS = 60_000L
        const val FAILURE_TTL_MS = 10_000L
        const val TIMEOUT_MS = 2_000L
        const val MAX_CONCURRENCY = 8
    }
}
