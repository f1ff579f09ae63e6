package com.brivofen.data.realdelay

import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.server.AutoSpreadStore
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.network.NetworkMonitor
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The continuous real-delay scheduler. It decides WHEN a sweep happens and what kind; the actual
 * per-server measurement loop is [SweepRun].
 *
 * Consumers hold demand through [acquire]; [forceRefresh] asks for a forced sweep. Public state is
 * the display [mode], the measured [cells] and the [sweepState].
 */

class RealDelaySweeper(
    private val d: Deps,
) {
    // Counter per demand kind, not a boolean.
    private val demand = MutableStateFlow(DemandCounts())

    private data class DemandCounts(
        val passive: Int = 0,
        val active: Int = 0,
    ) {
        /** Strongest demand — anything active outranks any number of passive holds. */
        val level: RealDelayDemand?
            get() =
                when {
                    // For example, active=1 and passive=3 give ACTIVE.
                    active > 0 -> RealDelayDemand.ACTIVE
                    passive > 0 -> RealDelayDemand.PASSIVE
                    else -> null
                }

        fun plus(
            kind: RealDelayDemand,
            delta: Int,
        ): DemandCounts =
            when (kind) {
                // Counts never go below zero. If a PASSIVE hold is released with the count already
                // at 0, the count stays at 0.
                RealDelayDemand.ACTIVE -> copy(active = (active + delta).coerceAtLeast(0))
                RealDelayDemand.PASSIVE -> copy(passive = (passive + delta).coerceAtLeast(0))
            }
    }

    // Demand seen by the last serve pass; a drop in demand releases the engine.
    private val lastDemanded = MutableStateFlow(false)

    private val started = MutableStateFlow(false)

    /** Bumped on network events; a change cuts the running sweep short and restarts the drive loop. */
    private val networkEpoch = MutableStateFlow(0L)

    /** Manual wake signal: bumping it restarts the drive loop. */
    private val pokes = MutableStateFlow(0L)
    private val governor = ModeGovernor(d.timeSource, d.log)
    private val quiet = QuietGate(d.connectionState, d.engineActivity, d.timeSource)
    private val schedule = SweepSchedule(d.timeSource)
    private val cellBook = CellBook(d.tracker)
    private val targets = RealDelayTargets(d)

    private val _sweepState = MutableStateFlow(SweepState.IDLE)

    private val env = SweepEnv(
        d.tracker, SweepKeys(d.keyCache, d.fetcher, d.workingSet, d.log),
        RealDelayRoundRunner(
            d.engine, d.sessions, d.measurer, d.timeSource, d.log,
        ),
        governor, quiet, cellBook,
        { n -> _sweepState.update { it.copy(done = it.done + n) } },
        // Rounds are blocked once the engine is exhausted or rounds cannot help.
        { governor.engineExhausted || governor.roundsPointless(d.engine.protectionRequired()) },
        d.log,
    )

    val sweepState: StateFlow<SweepState> = _sweepState.asStateFlow()

    val mode: StateFlow<PingDisplayMode>
        get() = governor.mode

    val cells: StateFlow<Map<String, RealDelayCell>>
        get() = cellBook.cells

    fun start() {
        // A repeated start returns here, so collectors and the drive loop are launched once.
        if (!started.compareAndSet(false, true)) return
        quiet.track(d.scope)
        d.scope.launch { RealDelayInterlock.epoch.collectLatest { runCatching { d.engine.release() } } }
        d.scope.launch { d.networkMonitor.networkEvents.collect { networkEpoch.update { it + 1 } } }
        // drop(1) skips the value the StateFlow already holds, so only a later switch to logged
        // out releases the engine.
        d.scope.launch { d.isLoggedIn.drop(1).collect { loggedIn -> if (!loggedIn) runCatching { d.engine.release() } } }
        d.scope.launch { drive() }
    }

    /**
     * Marks a real-delay consumer alive. Returns the handle for the hold; closing it drops the
     * demand again, and a second close does nothing.
     */
    fun acquire(kind: RealDelayDemand): AutoCloseable {
        demand.update { it.plus(kind, 1) }
        val closed = MutableStateFlow(false)
        // The closed flag makes close idempotent: a second close never subtracts another hold.
        return AutoCloseable { if (closed.compareAndSet(false, true)) demand.update { it.plus(kind, -1) } }
    }

    /**
     * Asks for a forced sweep now regardless of schedule or mode. Does nothing while a forced sweep
     * is running or one is already queued.
     */
    fun forceRefresh() {
        val cur = _sweepState.value
        // A forced sweep already in progress makes a new request pointless.
        if (cur.running && cur.forced) {
            d.log("refresh: a forced sweep is already running")
            return
        }
        // False means a forced run is already queued. The flag is raised only after this succeeds.
        if (!schedule.requestForced()) {
            d.log("refresh: already queued")
            return
        }
        _sweepState.update { it.copy(requested = true) }
        // Restarts the drive loop so the queued forced run is served without waiting out a pending
        // Wait.
        pokes.update { it + 1 }
    }

    /**
     * The whole driver: the gate (demand, login, network) and the restart triggers (connection
     * state, interlock epoch, network epoch, pokes) are combined, and every change cancels the
     * current pass and serves the latest gate.
     */
    private suspend fun drive() {
        // Only the has-demand edge is kept, so count changes such as passive 1 to 2 do not cancel
        // the running pass.
        val roundable = combine(
            demand.map { it.level != null }.distinctUntilChanged(),
            d.isLoggedIn,
            d.networkMonitor.isNetworkAvailable,
        ) { demanded, loggedIn, online -> Gate(demanded, loggedIn, online) }
        // The connection state, network epoch and pokes serve only as restart triggers: any change
        // in them re-emits, and collectLatest cancels the current serve.
        val layer = combine(d.connectionState, RealDelayInterlock.epoch, networkEpoch, pokes) { _, epoch, _, _ -> epoch }
        // Starts at the current epoch, so the first emission does not count as an epoch change.
        var seenEpoch = RealDelayInterlock.epoch.value
        combine(roundable, layer) { gate, epoch -> gate to epoch }
            .collectLatest { (gate, epoch) ->
                if (epoch != seenEpoch) {
                    seenEpoch = epoch
                    schedule.onForeground()
                }
                serve(gate)
            }
    }

    private suspend fun serve(gate: Gate) {
        // Only an edge in demand acts: a rise wakes the schedule, a drop releases the engine.
        val hadDemand = lastDemanded.getAndUpdate { gate.demanded }
        if (hadDemand != gate.demanded) {
            if (gate.demanded) {
                schedule.onForeground()
            } else {
                d.log("no demand — engine released")
                runCatching { d.engine.release() }
                    .onFailure { d.log("engine release failed (${it::class.simpleName})") }
            }
        }
        // Closed gate, no demand or an exhausted engine: return without sweeping. The request flag
        // is cleared so no stale request shows.
        if (!gate.demanded || !gate.open || governor.engineExhausted) {
            // Nothing to serve: a pending request is dropped.
            _sweepState.update { it.copy(requested = false) }
            return
        }
        while (true) {
            // This is checked on every loop, because a sweep can spend the budget mid-pass.
            if (governor.engineExhausted) {
                d.log("engine failure budget spent — TCP for the rest of the process")
                return
            }
            // A round never starts inside a quiet window.
            quiet.await()
            // Demand may have dropped since the gate was built; with no holder left, this pass
            // ends.
            val level = demand.value.level ?: return
            when (val next = schedule.next(level)) {
                is SweepSchedule.Next.Run -> sweep(next)
                is SweepSchedule.Next.Wait -> {
                    // Sleep until the wait elapses or the demand level changes.
                    withTimeoutOrNull(next.duration) {
                        // Returns early if the level changes, for example PASSIVE to ACTIVE; on
                        // timeout the loop asks the schedule again.
                        demand.first { it.level != level }
                    }
                }
            }
        }
    }

    private suspend fun sweep(
        run: SweepSchedule.Next.Run,
    ) {
        // Blocked rounds or unresolved targets give false, which leads to the 60-second rest
        // below.
        val ran = runCatching {
            !env.roundsBlocked() && sweepTargets(run)
        }.getOrElse { failure ->
            // A failed sweep is logged and counted as run; cancellation propagates.
            if (failure is CancellationException) throw failure
            d.log("sweep ${run.kind} failed (${failure::class.simpleName})")
            // A failed sweep is marked started and then completed, so the schedule does not retry
            // it at once.
            schedule.started(run)
            true
        }
        if (ran) {
            schedule.completed(run)
            return
        }
        // Nothing ran: clear the request and rest before the next attempt.
        _sweepState.update { it.copy(requested = false) }
        // Any gate or trigger change cancels this rest through collectLatest.
        delay(60_000.milliseconds)
    }

    /**
     * Resolves the current targets and runs one sweep over those due.
     * @return false when no target set could be resolved; true once the sweep ran.
     */
    private suspend fun sweepTargets(run: SweepSchedule.Next.Run): Boolean {
        val fresh = targets.resolve() ?: return false
        schedule.started(run)
        d.keyCache.retainOnly(fresh.admissibleIds)
        cellBook.adopt(fresh)
        cellBook.publish()
        val due = fresh.of(run.kind).filter { it.isDue(d.tracker, run.forced) }
        // These three values are read before the run starts; the continue check below compares
        // against them.
        val statsEpoch = RealDelayInterlock.epoch.value
        val round = networkEpoch.value
        val tunnel = d.connectionState.value
        d.log("sweep ${run.kind}${if (run.forced) " forced" else ""}: due=${due.size}/${fresh.ordered.size} cold=${fresh.coldIds.size}")
        _sweepState.value = SweepState(running = true, forced = run.forced, done = 0, total = due.size)
        try {
            // The sweep goes on only while the interlock epoch, the network and the tunnel state
            // stay as they were at its start.
            val result = SweepRun(env, run.kind, due, fresh.ordered, fresh.xdrive, run.forced) {
                RealDelayInterlock.epoch.value == statsEpoch &&
                    networkEpoch.value == round &&
                    d.connectionState.value == tunnel
            }.execute()
            d.log("sweep ${run.kind} done: ${result.measured} measured${if (result.completed) "" else ", cut short"}")
            // Only a completed FULL sweep reports its coverage to the mode governor.
            if (run.kind == SweepKind.FULL && result.completed) {
                val (measured, measurable) = cellBook.coverage()
                governor.onFullSweep(measured, measurable)
            }
        } finally {
            // Runs on cancellation too, so a cut-short sweep never stays marked as running.
            _sweepState.update { it.copy(running = false) }
        }
        return true
    }

    data class Deps(
        val engine: RealDelayEngine,
        val sessions: ProxiedHttpFactory,
        val measurer: RealDelayMeasurer,
        val tracker: RealDelayTracker,
        val keyCache: ServerKeyCache,
        val fetcher: ProbeKeyFetcher,
        val serverRepository: ServerRepository,
        val planner: ConnectionCandidatePlanner,
        val latencyTracker: ServerLatencyTracker,
        val workingSet: WorkingSetConnectSource,
        val protocolPreferences: ProtocolPreferences,
        val countryProvider: CountryProvider,
        val subscriptionSource: SubscriptionSource,
        val autoSpreadStore: AutoSpreadStore,
        val lastGoodStore: LastGoodConnectionStore,
        val networkMonitor: NetworkMonitor,
        val isLoggedIn: StateFlow<Boolean>,
        val connectionState: StateFlow<VpnConnectionState>,
        val connectedServerId: () -> String?,
        val engineActivity: EngineActivity,
        val scope: CoroutineScope,
        val timeSource: TimeSource = TimeSource.Monotonic,
        val probeXdrive: Boolean = false,
        val log: (String) -> Unit = {},
    )

    /**
     * Login and network decide whether the gate is open; demand is checked separately in serve.
     */
    private class Gate(
        val demanded: Boolean,
        val loggedIn: Boolean,
        val online: Boolean,
    ) {
        val open: Boolean
            get() = loggedIn && online
    }
}
