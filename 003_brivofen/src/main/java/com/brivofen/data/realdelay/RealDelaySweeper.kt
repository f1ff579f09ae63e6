/*
 * Runs background real-delay measurement sweeps while any caller holds a demand handle. start()
 * turns network, route, login and protocol changes into epoch bumps and governor resets, then
 * launches drive(). drive() combines a gate (demand, login, connectivity) with restart triggers,
 * and collectLatest cancels and reruns serve() on every change. serve() releases the engine when
 * demand disappears; otherwise it loops over quiet waits, schedule decisions and sweeps. Each
 * sweep snapshots the epochs, connection state and reset counter, so its rounds and governor
 * credit count only while none of them has moved; commitLock serializes that credit against
 * forgetMeasurements().
 */
package com.brivofen.data.realdelay

import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.server.AutoSpreadStore
import com.brivofen.data.server.ConcreteProtocol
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
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The sweep driver. Registered demand drives measurement; once demand drops, the
 * engine is released. Nothing is measured while the gate is closed or the
 * failure budget of the engine is spent.
 *
 * Demand levels: the stronger registered level wins.
 */
class RealDelaySweeper(
    private val d: Deps,
) {

    /**
     * Per-level counts of open acquire() handles, updated atomically; only the derived level feeds
     * the gate, so count changes that keep the level do not restart the drive.
     */
    private val demand = MutableStateFlow(DemandCounts())
    /**
     * The demanded flag serve() saw last; only a change of it triggers schedule.onForeground() or
     * an engine release, so repeated restarts with the same gate do neither.
     */
    private val lastDemanded = MutableStateFlow(false)
    /**
     * Guards start() so its collectors are launched at most once.
     */
    private val started = MutableStateFlow(false)
    /**
     * Bumped on interlock epoch emissions, network events and route recovery; it both restarts
     * drive() through restarts and invalidates an in-flight sweep through its isCurrent snapshot.
     */
    private val networkEpoch = MutableStateFlow(0L)
    /**
     * Bumped on a protocol switch and when the last demand handle closes, so results of a running
     * sweep stop counting as current.
     */
    private val demandEpoch = MutableStateFlow(0L)
    /**
     * Carries no data; bumping it only re-emits restarts so serve() restarts and asks the schedule
     * again, cutting short any Wait.
     */
    private val pokes = MutableStateFlow(0L)
    /**
     * Bumped under commitLock by forgetMeasurements(); any sweep whose snapshot differs fails
     * isCurrent and gets no governor credit.
     */
    private val resets = MutableStateFlow(0L)

    /**
     * Commit lock: governor credit and resets are serialized under it, so a reset
     * waits for an in-flight commit to settle.
     */
    private val commitLock = Mutex()

    private val governor = ModeGovernor(d.timeSource, d.log)
    private val quiet = QuietGate(d.connectionState, d.engineActivity, d.timeSource)
    private val schedule = SweepSchedule(d.timeSource)
    private val cellBook = CellBook(d.tracker)
    private val targets = RealDelayTargets(d)
    private val _sweepState = MutableStateFlow(SweepState.IDLE)
    /**
     * roundsBlocked is true when a supplied route flow reports false, the engine budget is spent,
     * or the governor judges rounds pointless; a null routeAvailable never blocks.
     */
    private val env = SweepEnv(
        tracker = d.tracker,
        keys = SweepKeys(d.keyCache, d.fetcher, d.workingSet, d.log),
        runner = RealDelayRoundRunner(d.engine, d.sessions, d.measurer, d.timeSource, d.log),
        governor = governor,
        quiet = quiet,
        cells = cellBook,
        onProgress = { done -> _sweepState.update { it.copy(done = it.done + done) } },
        roundsBlocked = {
            (d.routeAvailable?.value?.not() == true) ||
                governor.engineExhausted ||
                governor.roundsPointless(d.engine.protectionRequired())
        },
        commitLock = commitLock,
        log = d.log,
    )

    /** Live sweep progress. */
    val sweepState: StateFlow<SweepState> = _sweepState.asStateFlow()

    /** Current measurement mode. */
    val mode: StateFlow<PingDisplayMode>
        get() = governor.mode

    /** Observed, published cell results. */
    val cells: StateFlow<Map<String, RealDelayCell>>
        get() = cellBook.cells

    fun start() {
        // A second call returns here without launching duplicate collectors.
        if (!started.compareAndSet(false, true)) return
        quiet.track(d.scope)
        d.scope.launch {
            // Every interlock epoch emission counts as a network change, so the drive restarts and
            // current sweeps lose currency.
            RealDelayInterlock.epoch.collectLatest {
                networkEpoch.update { it + 1L }
            }
        }
        // A network event restarts the drive on whatever route is now available.
        d.scope.launch {
            d.networkMonitor.networkEvents.collect { event ->
                governor.onNetworkEvent()
                // A network coming up asks for a head sweep.
                if (event == NetworkMonitor.NetworkEvent.Available) schedule.requestHead()
                networkEpoch.update { it + 1L }
            }
        }
        // Route tracking runs only when a route flow was supplied.
        d.routeAvailable?.let { route ->
            d.scope.launch { trackRouteAvailability(route) }
        }
        // A login change after the initial value.
        d.scope.launch {
            // drop(1) skips the current login value, so only later changes forget probe backoffs
            // and reset the governor.
            d.isLoggedIn.drop(1).collect {
                d.fetcher.forgetBackoffs()
                governor.onReset()
            }
        }
        // A protocol switch changes which servers are measurable.
        d.scope.launch {
            // distinctUntilChanged plus drop(1): the initial protocol and repeats of the same
            // protocol trigger nothing; only a real switch does.
            d.protocolPreferences.protocolFlow
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    // Admissions are disabled first, then the demand epoch bump invalidates a
                    // running sweep, then the governor resets.
                    d.keyCache.disableAllAdmission()
                    demandEpoch.update { it + 1L }
                    governor.onReset()
                }
        }
        d.scope.launch { drive() }
    }

    /** The route going down or coming back up is measurement-relevant. */
    private suspend fun trackRouteAvailability(route: StateFlow<Boolean>) {
        // Only a recovery after an observed outage restarts the drive; for emissions true, false,
        // true the governor sees one onRouteUnavailable and networkEpoch is bumped once.
        var wasUnavailable = false
        route.collect { available ->
            if (!available) {
                wasUnavailable = true
                governor.onRouteUnavailable()
            } else if (wasUnavailable) {
                wasUnavailable = false
                networkEpoch.update { it + 1L }
            }
        }
    }

    /**
     * Register demand. Surfaces hold the returned handle for their composition's
     * lifetime; closing it drops the demand again.
     */
    fun acquire(kind: RealDelayDemand): AutoCloseable {
        // Takes effect immediately; if it raises the level, the gate emits and drive() restarts
        // serve().
        demand.update { it.plus(kind, +1) }
        // Makes close idempotent, so closing a handle twice decrements its count only once.
        val closed = MutableStateFlow(false)
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                // The last demand is gone: bump the demand epoch so results of a
                // running sweep no longer count as current.
                val previous = demand.getAndUpdate { it.plus(kind, -1) }
                // Compares levels before and after the decrement: closing the only PASSIVE handle
                // goes PASSIVE to null and bumps; closing a PASSIVE while an ACTIVE stays open
                // keeps ACTIVE and does not.
                if (previous.level != null && previous.plus(kind, -1).level == null) {
                    demandEpoch.update { it + 1L }
                }
            }
        }
    }

    /** Requests a forced sweep unless one is already running or queued. */
    fun forceRefresh() {
        val current = _sweepState.value
        when {
            current.running && current.forced ->
                d.log("refresh: a forced sweep is already running")
            // A false return from requestForced is logged as already queued and leaves sweepState
            // untouched.
            !schedule.requestForced() -> d.log("refresh: already queued")
            else -> {
                _sweepState.update { it.copy(refreshQueued = true) }
                // Restarts drive() through restarts, so serve() asks the schedule again and picks
                // up the forced request.
                pokes.update { it + 1 }
            }
        }
    }

    /**
     * Clears every observed and displayed result, invalidates in-flight rounds via
     * the reset counter and forgets probe backoffs.
     */
    internal suspend fun forgetMeasurements(): ForgottenMeasurements {
        // resets is bumped first inside the lock, so a sweep waiting to commit finds isCurrent
        // false and credits nothing; a known-down route is reapplied to the governor after its
        // reset.
        val (results, fallbackReasons) = commitLock.withLock {
            resets.update { it + 1 }
            val dropped = d.tracker.clear()
            val reasons = governor.reset()
            if (d.routeAvailable?.value == false) governor.onRouteUnavailable()
            cellBook.clear()
            dropped to reasons
        }
        // Backoffs are forgotten outside the lock; the returned keys go into the result.
        val warmedProbeKeys = d.fetcher.forgetBackoffs()
        return ForgottenMeasurements(results, fallbackReasons, warmedProbeKeys)
    }

    /** Queues a forced sweep. */
    internal fun remeasureAll() {
        // Unlike forceRefresh, this ignores the requestForced result and any running forced sweep,
        // and always marks queued and pokes.
        schedule.requestForced()
        _sweepState.update { it.copy(refreshQueued = true) }
        pokes.update { it + 1 }
    }

    private suspend fun drive() {
        // Because the level is distinctUntilChanged, PASSIVE to ACTIVE still emits, but a second
        // PASSIVE handle does not.
        val gate =
            combine(
                demand
                    .map { it.level }
                    .distinctUntilChanged(),
                d.isLoggedIn,
                d.networkMonitor.isNetworkAvailable,
            ) { level, loggedIn, online ->
                Gate(
                    demanded = level != null,
                    loggedIn = loggedIn,
                    online = online,
                )
            }
        // Any emission of these five flows restarts serve(); their values are discarded, so a
        // connection state change alone restarts the drive.
        val restarts =
            combine(
                d.connectionState,
                RealDelayInterlock.epoch,
                networkEpoch,
                pokes,
                demandEpoch,
            ) { _, _, _, _, _ -> }
        var seenEpoch = RealDelayInterlock.epoch.value
        // collectLatest cancels the running serve() whenever the gate or a restart trigger emits.
        combine(gate, restarts) { current, _ -> current }
            .collectLatest { current ->
                val epoch = RealDelayInterlock.epoch.value
                if (epoch != seenEpoch) seenEpoch = epoch
                try {
                    serve(current)
                } finally {
                    // Runs on cancellation too, so a restarted serve() never leaves a stale
                    // running flag; a queued request survives the restart.
                    _sweepState.update { it.copy(running = false) }
                }
            }
    }

    /** One restart lifetime. */
    private suspend fun serve(gate: Gate) {
        // Stores the new demanded flag and returns the old one in one atomic step.
        val previouslyDemanded = lastDemanded.getAndUpdate { gate.demanded }
        if (previouslyDemanded != gate.demanded) {
            if (gate.demanded) {
                schedule.onForeground()
            } else {
                // the only place the engine is released
                d.log("no demand — engine released")
                // A release failure is logged and does not stop serve() from returning below.
                runCatching { d.engine.release() }.onFailure { e ->
                    d.log("engine release failed (${e::class.simpleName})")
                }
            }
        }
        // serve() returns here and is re-entered only by the next gate or restart emission.
        if (!gate.demanded || !gate.open || governor.engineExhausted) {
            // nothing to measure: no demand, logged out, offline or a
            // failure-spent engine
            _sweepState.update { it.copy(refreshQueued = false) }
            return
        }
        while (true) {
            if (governor.engineExhausted) {
                d.log("engine failure budget spent — TCP until the process ends or a node-state reset")
                return
            }
            // wait for quiet, then re-read the latest demand
            quiet.await()
            // Demand is re-read after the quiet wait; if it has dropped to none, serve() ends.
            val level = demand.value.level ?: return
            // On Wait, the loop resumes after the duration or as soon as the level differs; for
            // example, an ACTIVE acquire during a PASSIVE wait ends it early and the schedule is
            // asked with ACTIVE.
            when (val next = schedule.next(level)) {
                is SweepSchedule.Next.Run -> sweep(next)
                is SweepSchedule.Next.Wait ->
                    withTimeoutOrNull(next.duration) { demand.first { it.level != level } }
            }
        }
    }

    private suspend fun sweep(run: SweepSchedule.Next.Run) {
        val ran =
            runCatching {
                // Blocked rounds short-circuit to false without resolving targets, so no interval
                // is consumed.
                !env.roundsBlocked() && sweepTargets(run)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                d.log("sweep ${run.kind} failed (${error::class.simpleName})")
                // a failed sweep still consumes its interval
                schedule.started(run)
                true
            }
        if (ran) {
            schedule.completed(run)
            return
        }
        _sweepState.update { it.copy(refreshQueued = false) }
        // A declined sweep waits one minute before the loop asks the schedule again.
        delay(60_000L.milliseconds)
    }

    /**
     * @return false only if it declined before committing to an interval.
     */
    private suspend fun sweepTargets(run: SweepSchedule.Next.Run): Boolean {
        // Unresolvable targets return false before schedule.started, so the interval stays
        // available.
        val set = targets.resolve() ?: return false
        // From here on every path returns true or throws, so the interval is consumed.
        schedule.started(run)
        // The key cache keeps only admissible ids, and the cell book adopts and publishes the set
        // before any round runs.
        d.keyCache.retainOnly(set.admissibleIds)
        cellBook.adopt(set)
        cellBook.publish()
        if (set.nothingMeasurable) {
            d.log("sweep ${run.kind}: no measurable leg under this protocol preference — TCP")
            // An unmeasurable set credits the governor with zero measured under the commit lock,
            // so it still counts as a full sweep.
            commitLock.withLock { governor.onFullSweep(measured = 0, measurable = set.ordered.size) }
            _sweepState.update { it.copy(refreshQueued = false) }
            return true
        }
        // Only cells of this kind that the tracker deems due (isDue receives the forced flag) are
        // measured.
        val due = set.of(run.kind).filter { it.isDue(d.tracker, run.forced) }
        // Lease-time state; the round is current only while all of it still holds.
        val interlockEpoch = RealDelayInterlock.epoch.value
        val network = networkEpoch.value
        val demandGeneration = demandEpoch.value
        val state = d.connectionState.value
        val reset = resets.value
        d.log("sweep ${run.kind}${if (run.forced) " forced" else ""}: due=${due.size}/${set.ordered.size} cold=${set.coldIds.size}")
        _sweepState.value = SweepState(running = true, forced = run.forced, done = 0, total = due.size)
        // A round is current only while nothing snapshotted has changed and some demand remains.
        val isCurrent = {
            RealDelayInterlock.epoch.value == interlockEpoch &&
                networkEpoch.value == network &&
                demandEpoch.value == demandGeneration &&
                demand.value.level != null &&
                d.connectionState.value == state &&
                resets.value == reset
        }
        try {
            val result =
                SweepRun(
                    env = env,
                    kind = run.kind,
                    due = due,
                    controlPool = set.ordered,
                    xdrive = set.xdrive,
                    forced = run.forced,
                    isCurrent = isCurrent,
                ).execute()
            d.log("sweep ${run.kind} done: ${result.measured} measured${if (result.completed) "" else ", cut short"}")
            // credit coverage to the mode governor only after a completed FULL sweep
            if (run.kind == SweepKind.FULL && result.completed) {
                commitLock.withLock {
                    if (isCurrent()) {
                        val (measured, measurable) = cellBook.coverage()
                        governor.onFullSweep(measured, measurable)
                    }
                }
            }
        } finally {
            // Clears running even when execute() throws; forced, done and total keep their last
            // values.
            _sweepState.update { it.copy(running = false) }
        }
        return true
    }

    /** How many parties want which measurement level; the stronger one wins. */
    private data class DemandCounts(
        val passive: Int = 0,
        val active: Int = 0,
    ) {
        val level: RealDelayDemand?
            get() =
                when {
                    // ACTIVE outranks PASSIVE whenever any ACTIVE handle is open; with no handles
                    // the level is null.
                    active > 0 -> RealDelayDemand.ACTIVE
                    passive > 0 -> RealDelayDemand.PASSIVE
                    else -> null
                }

        fun plus(
            kind: RealDelayDemand,
            delta: Int,
        ): DemandCounts =
            when (kind) {
                // Counts are clamped at zero, so an extra decrement never makes them negative.
                RealDelayDemand.ACTIVE -> copy(active = (active + delta).coerceAtLeast(0))
                RealDelayDemand.PASSIVE -> copy(passive = (passive + delta).coerceAtLeast(0))
            }
    }

    private class Gate(
        val demanded: Boolean,
        val loggedIn: Boolean,
        val online: Boolean,
    ) {
        /**
         * Ignores demand; serve() checks demanded separately.
         */
        val open: Boolean
            get() = loggedIn && online
    }

    /**
     * Everything the sweeper needs, constructor-injected.
     */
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
        val xdriveQuotaExhausted: () -> Boolean = { false },
        val probeProtocolAllowed: (ConcreteProtocol) -> Boolean = { true },
        val routeAvailable: StateFlow<Boolean>? = null,
        val log: (String) -> Unit = {},
    )

}
