package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.workingset.WorkingSetDocument
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single owner of the Whitelist data quota.
 *
 * One quota drives every surface — the in-tunnel enforcer reads [exhaustedRefusal], and the home
 * chip and teardown dialog read [state] — so no two places can disagree about exhaustion. The
 * server's answer and the local working-set verdict are merged into that one value.
 *
 * Rules this class follows:
 *  - nothing is read without a logged-in session;
 *  - a shed read obeys the server's Retry-After, clamped to [SHED_FLOOR]..[SHED_CEILING];
 *  - only one read runs at a time, and non-forced reads are skipped within [ANSWER_TTL].
 */
class WhitelistQuotaRepository internal constructor(
    private val routes: WhitelistQuotaRoutes,
    private val store: WhitelistQuotaStore,
    private val session: WhitelistQuotaSession,
    workingSetDocuments: Flow<WorkingSetDocument?>,
    private val appScope: CoroutineScope,
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {

    private val lock = Mutex()

    /**
     * Bumped on every session end. A read captures it before going out and rechecks it on
     * return, so an answer left over from the previous session is thrown away.
     */
    private var accountEpoch = 0

    /** Server truth for this session. Null until a read, a refusal or a cached snapshot lands. */
    private var held: WhitelistQuota? = null

    /** Verdict from the most recent working set document. Null if there is none. */
    private var offline: WhitelistQuota? = null

    /** The single read currently running. */
    private var inFlight: Job? = null

    /** Until this passes, non-forced reads are skipped. */
    private var nextReadAt: TimeMark? = null

    /** While this is pending the server asked us to back off, so no read starts. */
    private var shedUntil: TimeMark? = null

    private val _state = MutableStateFlow<WhitelistQuota?>(null)
    val state: StateFlow<WhitelistQuota?> = _state.asStateFlow()

    /** The exhaustion refusal that tore a tunnel down, held until a display surface consumes it. */
    private val _teardownNotice = MutableStateFlow<AppError.Vpn.WhitelistQuotaExceeded?>(null)
    val teardownNotice: StateFlow<AppError.Vpn.WhitelistQuotaExceeded?> = _teardownNotice.asStateFlow()

    init {
        appScope.launch {
            workingSetDocuments.collect { document ->
                lock.withLock {
                    // A null document clears the offline verdict.
                    offline = document?.whitelistQuotaVerdict()
                    publishLocked()
                }
            }
        }
        appScope.launch {
            // A session end only matters after a start has been seen.
            var sessionSeen = false
            session.sessionLifecycle.collect { started ->
                runCatchingCancellable {
                    if (started) {
                        sessionSeen = true
                        onSessionStarted()
                    } else if (sessionSeen) {
                        sessionSeen = false
                        onSessionEnded()
                    }
                }.onFailure {
                    warn(if (started) "handling a session start failed" else "handling a session end failed", it)
                }
            }
        }
    }

    /**
     * The synchronous consumer: the in-tunnel enforcer. Pure local arithmetic over the current
     * merged quota — never a network call.
     */
    fun exhaustedRefusal(): AppError.Vpn.WhitelistQuotaExceeded? {
        val now = nowEpochSeconds()
        // Exhaustion is checked against the clock at call time, so it can lapse without a new
        // publish; no quota means no refusal.
        return _state.value?.takeIf { it.isExhaustedAt(now) }?.toRefusal()
    }

    /** Start a read unless one is in flight, the last one is still fresh, or the server shed us. */
    fun refreshIfStale() {
        appScope.launch { lock.withLock { startReadLocked(force = false) } }
    }

    /** Fire-and-forget [refresh]; never blocks the caller. */
    fun requestRefresh() {
        appScope.launch { refresh() }
    }

    /**
     * Adopt the quota figures a refusal carries, so the chip can show the limit without a network
     * call of its own.
     */
    suspend fun noteRefusal(refusal: AppError.Vpn.WhitelistQuotaExceeded) {
        // A refusal that arrives after logout must not paint a quota for the next session.
        if (!session.isLoggedIn.value) return
        lock.withLock { adoptLocked(refusal.toQuota(nowEpochSeconds())) }
    }

    /**
     * Hold the exhaustion refusal that tore a tunnel down, so display surfaces can show the
     * dialog and clear it once shown or dismissed. In-memory only.
     */
    fun noteTeardown(refusal: AppError.Vpn.WhitelistQuotaExceeded) {
        // Replaces any notice not yet consumed; only the latest is kept.
        _teardownNotice.value = refusal
    }

    /** Drop the teardown notice once the dialog has shown it. */
    fun consumeTeardownNotice() {
        _teardownNotice.value = null
    }

    /** Wait out any running read, then force one more and return the resulting quota. */
    suspend fun refresh(): WhitelistQuota? {
        // Waiting out a running read first matters: startReadLocked hands back any active job, so
        // without this join the forced read would just rejoin the old one.
        val raced = lock.withLock { inFlight?.takeIf { it.isActive } }
        raced?.join()
        // Null means logged out or shed, so the caller gets whatever is already published.
        val launched = lock.withLock { startReadLocked(force = true) } ?: return _state.value
        launched.join()
        return _state.value
    }

    /**
     * Start the one read of this moment unless it may not go now, or one is in flight. The caller
     * holds [lock].
     */
    private fun startReadLocked(force: Boolean): Job? {
        val running = inFlight?.takeIf { it.isActive }
        // Returned even when forced; refresh joins it rather than starting a second read.
        if (running != null) return running
        if (!session.isLoggedIn.value || isPending(shedUntil)) return null
        if (!force && isPending(nextReadAt)) return null
        val epoch = accountEpoch
        // The job only touches the lock after the network call, and it cannot get it before this
        // caller releases it, so inFlight is set first.
        val read = appScope.launch { runRead(epoch) }
        inFlight = read
        return read
    }

    private suspend fun runRead(epoch: Int) {
        val outcome = WhitelistQuotaWire.fetch(routes) { session.isLoggedIn.value }
        lock.withLock {
            // Returning here also leaves nextReadAt and shedUntil untouched, so the new session
            // may read at once.
            if (epoch != accountEpoch) return // superseded while the request was on the wire
            val now = timeSource.markNow()
            // Set for every outcome, failures and sheds included, so a non-forced retry waits
            // ANSWER_TTL either way.
            nextReadAt = now + ANSWER_TTL
            when (outcome) {
                is QuotaRead.Answered -> adoptLocked(outcome.quota.stampedAt(nowEpochSeconds()))
                is QuotaRead.Shed -> {
                    // A missing Retry-After counts as SHED_FLOOR; a value of 0 is raised to the
                    // floor and a very large one is cut to SHED_CEILING.
                    val wait = outcome.retryAfterSeconds?.toDuration(DurationUnit.SECONDS) ?: SHED_FLOOR
                    shedUntil = now + wait.coerceIn(SHED_FLOOR, SHED_CEILING)
                }
                is QuotaRead.Failed -> warn(
                    "quota read failed (${if (outcome.reached) "answered" else "unreached"})",
                    outcome.cause,
                )
            }
        }
    }

    /** Caller holds [lock]. */
    private suspend fun adoptLocked(quota: WhitelistQuota) {
        held = quota
        publishLocked()
        // Best-effort cache for the next start; a failed write must not cost the live quota.
        runCatchingCancellable {
            val userId = session.currentUserId()
            if (userId != null) store.save(userId, quota)
        }.onFailure { warn("writing the snapshot failed", it) }
    }

    /** Seed the quota from the cached snapshot unless a fresher one already arrived. */
    private suspend fun onSessionStarted() {
        // Captured before the slow load, so a session end during the load drops the snapshot.
        val epoch = lock.withLock { accountEpoch }
        val userId = session.currentUserId() ?: return
        val saved = runCatchingCancellable { store.load(userId) }
            .onFailure { warn("reading the snapshot failed", it) }
            .getOrNull() ?: return
        lock.withLock {
            // A read answer or refusal that landed during the load is newer than the cache, so it
            // wins.
            if (epoch == accountEpoch && held == null) {
                held = saved
                publishLocked()
            }
        }
    }

    private suspend fun onSessionEnded() {
        lock.withLock {
            // Bumped first and under the lock, so a read that returns later fails its epoch check
            // instead of adopting the old account's quota.
            accountEpoch++ // everything in flight belongs to the session that just ended
            inFlight?.cancel()
            inFlight = null
            nextReadAt = null
            shedUntil = null
            held = null
            // The next account must not see a dialog from the previous one.
            _teardownNotice.value = null
            publishLocked()
            // Cleared under the lock, so it cannot interleave with a snapshot save in adoptLocked.
            runCatchingCancellable { store.clear() }
                .onFailure { warn("wiping the snapshot failed", it) }
        }
    }

    /** Caller holds [lock]. Merges the server truth and the working-set verdict into [state]. */
    private fun publishLocked() {
        _state.value = effectiveQuota(held, offline)
    }
}
