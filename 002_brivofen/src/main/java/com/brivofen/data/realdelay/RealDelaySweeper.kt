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
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class RealDelaySweeper(private val d: Deps) {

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
        val connectedServerId: () -> String,
        val engineActivity: EngineActivity,
        val scope: CoroutineScope,
        val timeSource: TimeSource = TimeSource.Monotonic,
        /** Experimental xDrive probing; off by default. */
        val probeXdrive: Boolean = false,
        /** Whether the day's xDrive probe quota is spent; never by default. */
        val xdriveQuotaExhausted: () -> Boolean = { false },
        val log: (String) -> Unit = {},
    )

    private class Gate(val demanded: Boolean, val loggedIn: Boolean, val online: Boolean) {
        // Demand is not part of open; serve checks demanded on its own, because the demand
        // transition also drives engine release.
        val open: Boolean get() = loggedIn && online
    }

    /** Refcounted demand from the held tokens. */
    private val demand = MutableStateFlow(DemandCounts())

    /** Demand seen by the previous serve; starts false, so a first undemanded gate
     *  is not treated as a screen leave. */
    private val lastDemanded = MutableStateFlow(false)
    private val started = MutableStateFlow(false)

    /** Bumped on network changes; restarts the current serve. */
    private val networkEpoch = MutableStateFlow(0L)
    /** Bumped by re-measure requests; restarts the current serve. */
    private val pokes = MutableStateFlow(0L)
    /** Clear-all generation. Sweep commits are revalidated under [commitLock] so no commit
     *  that began before a clear can land after it. */
    private val resets = MutableStateFlow(0L)
    private val commitLock = Mutex()
    private val governor = ModeGovernor(d.timeSource, d.log)
    private val quiet = QuietGate(d.connectionState, d.engineActivity, d.timeSource)
    private val schedule = SweepSchedule(d.timeSource)

    /** Cell store: adoption, publishing and coverage. */
    private val cellBook = CellBook(d.tracker)

    /** Resolves the target set for each sweep. */
    private val targets = RealDelayTargets(d)

    private val _sweepState = MutableStateFlow(SweepState.IDLE)
    val sweepState: StateFlow<SweepState> = _sweepState.asStateFlow()
    val mode: StateFlow<PingDisplayMode> get() = governor.mode
    val cells: StateFlow<Map<String, RealDelayCell>> get() = cellBook.cells

    /** Shared environment handed to every [SweepRun]. */
    private val env = SweepEnv(
        tracker = d.tracker,
        keys = SweepKeys(d.keyCache, d.fetcher, d.workingSet, d.log),
        runner = RealDelayRoundRunner(d.engine, d.sessions, d.measurer, d.timeSource, d.log),
        governor = governor,
        quiet = quiet,
        cellBook = cellBook,
        onSettled = { n -> _sweepState.update { it.copy(done = it.done + n) } },
        roundsBlocked = { governor.engineExhausted || governor.roundsPointless(d.engine.protectionRequired()) },
        commitLock = commitLock,
        log = d.log,
    )

    /** Idempotent. Launches the collectors and the sweep driver. */
    fun start() {
        // The compareAndSet makes a second start() a no-op, so collectors are never launched
        // twice.
        if (!started.compareAndSet(false, true)) return
        quiet.track(d.scope)
        d.scope.launch { RealDelayInterlock.epoch.collectLatest { d.log("interlock epoch $it") } }
        d.scope.launch { d.networkMonitor.networkEvents.collect { networkEpoch.update { n -> n + 1 } } }
        d.scope.launch {
            // Skip the current value; only sign-in changes matter here.
            d.isLoggedIn.drop(1).collect { schedule.onForeground() }
        }
        d.scope.launch { drive() }
    }

    /** DEMAND TOKEN. Stacks a LEVEL onto the shared demand (multiple screens
     *  refcount; ACTIVE dominates PASSIVE) for the token's lifetime.
     *  Defensively idempotent: a double `close()` releases once. */
    fun acquire(kind: RealDelayDemand): AutoCloseable {
        demand.update { it.plus(kind, +1) }
        val closed = MutableStateFlow(false)
        return AutoCloseable {
            // The compareAndSet lets only the first close() decrement the count, so a double close
            // cannot release another holder's demand.
            if (closed.compareAndSet(false, true)) demand.update { it.plus(kind, -1) }
        }
    }

    /** Requests a forced sweep unless one is already running or queued. */
    fun forceRefresh() {
        val state = _sweepState.value
        if (state.running && state.forced) d.log("refresh: a forced sweep is already running")
        else if (!schedule.requestForced()) d.log("refresh: already queued")
        else {
            _sweepState.update { it.copy(pending = true) }
            pokes.update { it + 1 }
        }
    }

    private suspend fun drive() {
        // [gate1] decides whether sweeps may run at all; a change in [gate2]
        // restarts the serve in flight.
        val gate1 = combine(
            demand.map { it.level != null }.distinctUntilChanged(),
            d.isLoggedIn, d.networkMonitor.isNetworkAvailable,
        ) { demanded, loggedIn, online -> Gate(demanded, loggedIn, online) }
        val gate2 = combine(
            d.connectionState, RealDelayInterlock.epoch, networkEpoch, pokes,
        ) { state, epoch, network, poke -> listOf(state, epoch, network, poke) }
        // Only the gate value is passed on; gate2 exists only to re-emit. Any new value from
        // either side makes collectLatest cancel the serve in flight and start a fresh one.
        combine(gate1, gate2) { gate, _ -> gate }.collectLatest { serve(it) }
    }

    private suspend fun serve(gate: Gate) {
        // The engine is released on the demanded -> undemanded transition only.
        val wasDemanded = lastDemanded.getAndUpdate { gate.demanded }
        if (wasDemanded != gate.demanded) {
            if (gate.demanded) schedule.onForeground()
            else {
                d.log("no demand — engine released")
                runCatching { d.engine.release() }
                    .onFailure { e -> d.log("engine release failed (${e::class.simpleName})") }
            }
        }
        // Reaching this point requires demand, sign-in, network and an engine that is not
        // exhausted. Otherwise pending is cleared so no queued refresh looks stuck.
        if (!gate.demanded || !gate.open || governor.engineExhausted) {
            _sweepState.update { it.copy(pending = false) }
            return
        }
        loop@ while (true) {
            if (governor.engineExhausted) {
                d.log("engine failure budget spent — TCP until the process ends or a node-state reset"); return
            }
            quiet.await()   // waits for the quiet gate
            // A null level means all tokens were released. The gate1 change this causes also
            // restarts the serve, so returning here just ends the loop early.
            val level = demand.value.level ?: return
            when (val next = schedule.next(level)) {
                is SweepSchedule.Next.Wait -> withTimeoutOrNull(next.duration) {
                    // Wake early on a demand level change.
                    demand.first { it.level != level }
                }
                is SweepSchedule.Next.Run -> sweep(next)
            }
        }
    }

    /** Runs one scheduled sweep; a sweep that fails still counts as run. */
    private suspend fun sweep(run: SweepSchedule.Next.Run) {
        val ran = try {
            if (env.roundsBlocked()) false else sweepTargets(run)
        } catch (t: Throwable) {
            // Catching Throwable would also catch cancellation from collectLatest; rethrowing it
            // lets a restarted serve cancel this sweep instead of logging it as a failure.
            if (t is CancellationException) throw t
            d.log("sweep ${run.kind} failed (${t::class.simpleName})")
            // A sweep that threw is marked started and then completed, so the schedule moves past
            // it rather than retrying it at once.
            schedule.started(run); true
        }
        if (ran) { schedule.completed(run); return }
        // Could not run: clear the pending flag and cool down before retrying.
        _sweepState.update { it.copy(pending = false) }
        // This delay sits inside serve, so an input change that restarts the serve also cuts the
        // cooldown short.
        delay(60.seconds)
    }

    private suspend fun sweepTargets(run: SweepSchedule.Next.Run): Boolean {
        // A null target set returns false, which leads to the pending flag being cleared and the
        // 60 second cooldown. The schedule is marked started only once targets exist.
        val set = targets.resolve() ?: return false
        schedule.started(run)
        // Prune the key cache to this round's admissible servers.
        d.keyCache.retainOnly(set.admissibleIds)
        cellBook.adopt(set)
        cellBook.publish()

        // Only the targets due for this sweep are measured.
        val due = set.of(run.kind).filter { it.isDue(d.tracker, run.forced) }
        // Each generation is read before the run starts. isCurrent compares against these values,
        // so a change during the run makes its results stop counting.
        val interlockEpoch = RealDelayInterlock.epoch.value
        val network = networkEpoch.value
        val state = d.connectionState.value
        val reset = resets.value
        d.log("sweep ${run.kind}${if (run.forced) " forced" else ""}: " +
            "due=${due.size}/${set.ordered.size} cold=${set.coldIds.size}")
        _sweepState.value = SweepState(running = true, forced = run.forced, done = 0, total = due.size)
        try {
            // Results only count while none of the generations captured above has moved.
            val isCurrent = {
                RealDelayInterlock.epoch.value == interlockEpoch &&
                    networkEpoch.value == network &&
                    d.connectionState.value == state &&
                    resets.value == reset
            }

            val result = SweepRun(env, run.kind, due, set.ordered, set.xdrive, run.forced, isCurrent).execute()

            d.log("sweep ${run.kind} done: ${result.measured} measured${if (result.completed) "" else ", cut short"}")

            // A complete FULL sweep feeds the mode governor, rechecked under the commit lock.
            if (run.kind == SweepKind.FULL && result.completed) {
                // forgetMeasurements bumps resets under this same lock, so checking isCurrent
                // inside it means coverage read before a clear never reaches the governor after
                // it.
                commitLock.withLock {
                    if (isCurrent()) {
                        val (covered, rated) = cellBook.coverage()
                        governor.onFullSweep(covered, rated)
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so running never stays true after a
            // sweep has left.
            _sweepState.update { it.copy(running = false) }
        }
        return true
    }

    /** Reference counts of the held demand tokens; ACTIVE dominates PASSIVE. */
    private data class DemandCounts(val passive: Int = 0, val active: Int = 0) {
        val level: RealDelayDemand?
            get() = when {
                // ACTIVE wins whenever any active token is held. Example: active=1 with passive=3
                // gives ACTIVE, and active=0 with passive=3 gives PASSIVE.
                active > 0 -> RealDelayDemand.ACTIVE
                passive > 0 -> RealDelayDemand.PASSIVE
                else -> null
            }
        fun plus(kind: RealDelayDemand, delta: Int): DemandCounts = when (kind) {
            // Counts are clamped at zero, so a stray negative delta cannot drive a level below
            // "none". Example: active=0 plus -1 stays 0.
            RealDelayDemand.ACTIVE -> copy(active = (active + delta).coerceAtLeast(0))
            RealDelayDemand.PASSIVE -> copy(passive = (passive + delta).coerceAtLeast(0))
        }
    }

    /** Requests a forced full re-measurement and restarts the current serve. */
    internal fun remeasureAll() {
        // Unlike forceRefresh, this pokes even when requestForced refuses, so the current serve
        // always restarts.
        schedule.requestForced()
        _sweepState.update { it.copy(pending = true) }
        pokes.update { it + 1 }
    }

    /**
     * Clears all measurement results. Under [commitLock] it bumps [resets] (so in-flight
     * sweep commits are dropped), clears the tracker, resets the mode governor and clears
     * the cells; probe key backoffs are forgotten afterwards. Returns what was wiped.
     */
    internal suspend fun forgetMeasurements(): ForgottenMeasurements {
        // Tracker, governor and cells are cleared together under the lock. Backoffs are forgotten
        // after the lock is released.
        val (results, fallbackReasons) = commitLock.withLock {
            resets.update { it + 1 }
            val dropped = d.tracker.clear()
            val held = governor.reset()
            cellBook.clear()
            dropped to held
        }
        return ForgottenMeasurements(results, fallbackReasons, d.fetcher.forgetBackoffs())
    }
}
