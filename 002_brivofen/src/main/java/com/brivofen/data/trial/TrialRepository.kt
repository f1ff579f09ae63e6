package com.brivofen.data.trial

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one source of truth for what a free trial is doing: its state, its refreshes
 * and its start.
 *
 * @param available when it is off, no collector is launched and nothing is ever
 * eligible, so no refresh and no start reaches the server.
 */
class TrialRepository(
    private val api: TrialApi,
    private val deviceSignals: TrialDeviceSignals,
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope,
    private val available: Boolean = true,
) {
    /**
     * The initial epoch 0 matches `accountEpoch`, so the first session's commits pass
     * `forAccount`.
     */
    internal val _state = MutableStateFlow(emptyState(eligible = isEligible(), epoch = 0))
    val state = _state.asStateFlow()

    // Every write to `_state` that carries a RESPONSE, and every reset that creates
    // the state of a new session, is taken under this lock; a write for a dead epoch
    // is discarded there.
    private val accountEpoch = AtomicInteger(0)
    private val accountLock = Mutex()
    // The scope the WORK runs on. It is cancelled and replaced when a session ends;
    // work already running sees the cancellation only at its NEXT suspension, which
    // is why commits still carry the epoch check.
    internal val sessionScope = AtomicReference(childScopeOf(appScope))

    // `refreshGate` guards the read-collapse and back-off fields; `startGate` guards
    // the in-flight START collapse.
    private val startGate = Mutex()
    private val refreshGate = Mutex()
    private var inFlightRefresh: Job? = null
    private var freshUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var shedUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var inFlightStart: Deferred<TrialStartResult>? = null
    private var startShedUntil: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Starts committed since the current SESSION began; a session end zeroes it under
     * [accountLock]. A read that sees it move while in flight was overtaken by a start.
     */
    private var startsCommitted = 0

    init {
        if (available) {
            appScope.launch {
                // This is the same rule as `isEligible`, except that `available` is already known
                // to be true here.
                combine(authRepository.isLoggedIn, authRepository.isScoped) { loggedIn, scoped ->
                    loggedIn && !scoped
                }
                    .distinctUntilChanged()
                    .collect(AllowedCollector(this@TrialRepository))
            }
            appScope.launch { watchSessions() }
            // A completed purchase is followed by a RE-READ of the trial state.
            appScope.launch {
                billingRepository.purchaseState.collect { re ->
                    if (re == PurchaseState.Activated) requestRefresh()
                }
            }
        }
    }

    // --- read -----------------------------------------------------------

    /**
     * Asks for FRESHNESS: refreshes unless an answered read is still fresh. Collapsed
     * and backed off exactly like [requestRefresh].
     */
    fun refreshIfStale() {
        // This is not forced, so an answer inside ANSWER_TTL (60 s) suppresses the fetch.
        if (isEligible()) sessionScope.get().launch { startRefresh(forced = false) }
    }

    /**
     * Asks for the next answer. Bypasses the freshness TTL but NEVER the collapse and
     * never an active back-off.
     */
    fun requestRefresh() {
        if (!isEligible()) return
        sessionScope.get().launch {
            // A running read is joined first, then a forced refresh is asked for.
            refreshGate.withLock { inFlightRefresh?.takeIf(Job::isActive) }?.join()
            startRefresh(forced = true)
        }
    }

    /**
     * For callers that must AWAIT the answer. Runs the same collapsed refresh a
     * fire-and-forget ask does.
     */
    suspend fun refresh(): TrialUiState {
        // When nothing was launched (ineligible, backed off), the current state is returned
        // unchanged.
        startRefresh(forced = true)?.join()
        return _state.value
    }

    // --- start ----------------------------------------------------------

    /**
     * Start the trial. The in-flight request COLLAPSES: while it runs, every caller
     * awaits this same result.
     *
     * Cancellation of the start is CAUGHT, not propagated: a start cut by a session
     * end resolves to `Refused(NOT_AVAILABLE)`.
     */
    suspend fun start(): TrialStartResult {
        val pending = startGate.withLock {
            // A start already running is awaited even if eligibility or a back-off changed since
            // it launched; those checks only gate a new start.
            inFlightStart?.takeIf { it.isActive } ?: when {
                // An already-completed deferred that is never stored in `inFlightStart`, so the
                // next call checks eligibility again.
                !isEligible() -> CompletableDeferred(TrialStartResult.Refused(TrialRefusal.NOT_AVAILABLE))
                startShedUntil.isPending() -> CompletableDeferred(TrialStartResult.Failed(TrialFailure.RATE_LIMITED))
                else -> launchStart()
            }
        }
        // `ensureActive` first: a cancellation of the AWAITING caller itself is
        // rethrown rather than reported as a cut start.
        return try {
            pending.await()
        } catch (cancelled: CancellationException) {
            currentCoroutineContext().ensureActive()
            warn("a start was cut by a session end", cancelled)
            TrialStartResult.Refused(TrialRefusal.NOT_AVAILABLE)
        }
    }

    /** A session began at [from]: a forced read of the trial state, collapsed and backed off as any. */
    internal suspend fun softStart(from: TrialStart) {
        startRefresh(forced = true)
    }

    // --- session lifecycle ----------------------------------------------

    private suspend fun watchSessions() {
        // True is a session that began (the one already running too), so it is read; false
        // ends a session seen beginning.
        authRepository.sessionLifecycle.collect(TrialSessionLifecycleCollector(Ref.BooleanRef(), this))
    }

    internal suspend fun onSessionEnded() {
        // Everything a request coalesces against — the in-flight start, the in-flight
        // read and their back-offs — is dropped under its own gate, then the epoch
        // moves, the session scope is replaced and the state is reset.
        startGate.withLock {
            inFlightStart = null
            startShedUntil = null
            // The locks are always taken in the order startGate, refreshGate, accountLock, here
            // and in `runStart` and `runRefresh`. Keep that order when adding a path, or two paths
            // can wait on each other.
            refreshGate.withLock {
                inFlightRefresh = null
                freshUntil = null
                shedUntil = null
                accountLock.withLock {
                    val session = accountEpoch.addAndGet(1)
                    startsCommitted = 0
                    // The old scope is swapped out before it is cancelled, so any launch that
                    // reads `sessionScope` after this point lands in the new session's scope.
                    sessionScope.getAndSet(childScopeOf(appScope)).cancel()
                    // Eligibility is read at reset time, because the collector updates it
                    // separately from this path.
                    _state.value = emptyState(isEligible(), epoch = session)
                }
            }
        }
    }

    // --- the collapsed refresh ------------------------------------------

    /** Returns the refresh the caller should await, or `null` when nothing runs. */
    internal suspend fun startRefresh(forced: Boolean): Job? = refreshGate.withLock {
        // Collapse beats everything, FORCED INCLUDED.
        inFlightRefresh?.takeIf(Job::isActive)?.let { return@withLock it }
        // The back-off is checked only after the collapse, so a running read is still returned
        // during a back-off.
        if (!isEligible() || shedUntil.isPending()) return@withLock null
        // Only a forced caller ignores the freshness window.
        if (!forced && freshUntil.isPending()) return@withLock null
        val epoch = accountEpoch.get()
        // The epoch is captured while `refreshGate` is held. A session end that runs before the
        // commit makes `forAccount` drop this read's outcome.
        sessionScope.get().launch { runRefresh(epoch) }.also { inFlightRefresh = it }
    }

    /**
     * The read's whole life: one fetch, committed only if the epoch it was launched
     * in is still current.
     */
    private suspend fun runRefresh(epoch: Int) {
        // This is read under `accountLock` because `commitStart` only increments it there. A start
        // committing during the fetch makes the two counts differ at commit time.
        val startsAtLaunch = accountLock.withLock { startsCommitted }
        val outcome = TrialWire.fetchState(api)
        refreshGate.withLock {
            forAccount(epoch) {
                commitRefresh(outcome, startsMovedUnderUs = startsCommitted != startsAtLaunch)
            }
        }
    }

    /**
     * Commits a read's outcome. A read that was OVERTAKEN by a start keeps the
     * start's offer and only records whether it was answered.
     */
    private fun commitRefresh(outcome: ReadOutcome, startsMovedUnderUs: Boolean) {
        val now = TimeSource.Monotonic.markNow()
        when (outcome) {
            is ReadOutcome.Answered, ReadOutcome.Absent ->
                if (!startsMovedUnderUs) freshUntil = now + ANSWER_TTL
            is ReadOutcome.Shed -> {
                // With Retry-After 5 the back-off is 60 s (the floor), with 1200 it is 10 min (the
                // ceiling), and without the header it is 60 s.
                val retryAfter = outcome.retryAfterSeconds?.seconds ?: SHED_FLOOR
                shedUntil = now + retryAfter.coerceIn(SHED_FLOOR, SHED_CEILING)
            }
            // A failed read is not an answer, so nothing stays fresh.
            ReadOutcome.Failed -> freshUntil = null
        }
        // Shed and Failed both land in the last branch, which marks the state stale and not yet
        // checked.
        _state.update { current ->
            when {
                // The offer a start committed is kept. Only the read flags change, and
                // `sessionReadDone` never goes back to false.
                startsMovedUnderUs -> current.copy(
                    sessionReadDone = current.sessionReadDone || outcome.isAnswer,
                    couldNotCheckYet = !outcome.isAnswer,
                )
                outcome is ReadOutcome.Answered -> {
                    val offer = outcome.offer
                    // Seen ACTIVE in this process, monotone: once true, it stays true.
                    val seenActive = current.seenActiveThisProcess ||
                        offer.record?.status == com.brivofen.data.trial.TrialStatus.ACTIVE
                    current.copy(
                        sessionReadDone = true,
                        offer = offer,
                        fresh = true,
                        couldNotCheckYet = false,
                        seenActiveThisProcess = seenActive,
                    )
                }
                outcome is ReadOutcome.Absent -> current.copy(
                    offer = null,
                    fresh = true,
                    sessionReadDone = true,
                    couldNotCheckYet = false,
                )
                else -> current.copy(fresh = false, couldNotCheckYet = true)
            }
        }
    }

    // --- the one commit for a start -------------------------------------

    private suspend fun launchStart(): Deferred<TrialStartResult> {
        val epoch = accountEpoch.get()
        // The busy flag is written under `accountLock`, so no flag is set for a dead
        // epoch.
        var scope: CoroutineScope? = null
        forAccount(epoch) {
            // Setting busy inside `forAccount` means a session end cannot run between the epoch
            // check and this write.
            _state.update { it.copy(busy = true) }
            scope = sessionScope.get()
        }
        // Returned UNREGISTERED: no work was launched, so there is nothing to join.
        val sessionWork = scope
            ?: return CompletableDeferred(TrialStartResult.Refused(TrialRefusal.NOT_AVAILABLE))
        // This runs while the caller in `start` holds `startGate`, which is what guards the write
        // to `inFlightStart`.
        return sessionWork.async { runStart(epoch) }.also { inFlightStart = it }
    }

    /**
     * The start's whole life. The device proof is best-effort: an unavailable Android
     * ID must still let the user start.
     */
    private suspend fun runStart(epoch: Int): TrialStartResult =
        try {
            val request = TrialStartRequest(androidIdHash = runCatching { deviceSignals.androidIdHash() }.getOrNull())
            val wire = TrialWire.start(api, request)
            val committed = startGate.withLock {
                // Recorded BEFORE the epoch check: the hold governs the next call
                // whatever happens to the commit.
                if (wire.result == TrialStartResult.Failed(TrialFailure.RATE_LIMITED)) {
                    // With no header this is 60 s, 0 becomes 1 s and 900 becomes 10 min. Unlike a
                    // read's back-off, this one has a one-second floor.
                    startShedUntil = TimeSource.Monotonic.markNow() + startRateLimitHold(wire.retryAfterSeconds)
                }
                // Under both gates and the account lock, the same shape the
                // read-refresh commit and the reset have.
                refreshGate.withLock {
                    forAccount(epoch) { commitStart(wire.result) }
                }
            }
            journalStart(wire)
            if (committed) {
                // The entitlement re-read follows only a start that both succeeded and committed
                // for the current epoch.
                wire.result.also { if (it is TrialStartResult.Started) rereadEntitlement(it) }
            } else {
                // The start reached the server but belonged to a session that has since ended, so
                // the caller is told it was not available.
                TrialStartResult.Refused(TrialRefusal.NOT_AVAILABLE)
            }
        } finally {
            // Cleared only for its own epoch: a start raced by a session end must not
            // switch off a spinner that already belongs to the NEXT session.
            if (accountEpoch.get() == epoch) _state.update { it.copy(busy = false) }
        }

    /**
     * This is only called from `runStart` under startGate, refreshGate and accountLock, so the
     * writes to `freshUntil` and `startsCommitted` are guarded.
     */
    private fun commitStart(result: TrialStartResult) {
        when (result) {
            is TrialStartResult.Started -> {
                // Counted so that a read in flight knows it was overtaken.
                startsCommitted++
                // Without a record in the answer, the last offer shown is kept and
                // marked as an active trial.
                val offer = result.offer
                    ?: _state.value.offer?.copy(
                        eligible = false,
                        ineligibility = TrialIneligibility.TRIAL_ACTIVE,
                    )
                // A start that returned its OWN record counts as a fresh read.
                freshUntil = if (result.offer != null) TimeSource.Monotonic.markNow() + ANSWER_TTL else null
                _state.update {
                    it.copy(
                        sessionReadDone = true,
                        fresh = true,
                        couldNotCheckYet = false,
                        seenActiveThisProcess = true,
                        offer = offer,
                    )
                }
            }
            is TrialStartResult.Refused -> _state.update {
                // `fresh` survives only an INVALID_REQUEST refusal. `deviceRefused` is monotone:
                // once set, only a session reset clears it.
                it.copy(
                    fresh = it.fresh && result.reason == TrialRefusal.INVALID_REQUEST,
                    deviceRefused = it.deviceRefused || result.reason == TrialRefusal.DEVICE_USED,
                )
            }
            is TrialStartResult.Failed -> Unit
        }
    }

    /**
     * Everything is launched on the current session scope, so a session end cancels these
     * re-reads.
     */
    private fun rereadEntitlement(started: TrialStartResult.Started) {
        // The entitlement's owners RE-READ. The trial state is re-read only when the
        // start did NOT answer with its record.
        val scope = sessionScope.get()
        scope.launch { billingRepository.getSubscription() }
        scope.launch { authRepository.getUserProfile() }
        // This goes through the same collapse and back-off as any other refresh.
        if (started.offer == null) requestRefresh()
    }

    /** Runs [write] under [accountLock] only while [epoch] is current; returns whether it ran. */
    private suspend inline fun forAccount(epoch: Int, write: () -> Unit): Boolean = accountLock.withLock {
        // The epoch is compared under the same lock that `onSessionEnded` holds to move it, so no
        // write can slip in between the check and a reset.
        val current = accountEpoch.get() == epoch
        if (current) write()
        current
    }

    // --- eligibility ----------------------------------------------------

    internal fun isEligible() =
        available && authRepository.isLoggedIn.value && authRepository.isScoped.value.not()

    private companion object {
        /** Fallback for a 429's hold when it carries no header. */
        @Deprecated("The server always sends the header.")
        const val DEFAULT_RATE_LIMIT_SECONDS = 60L

        /** How long an answered read is trusted. */
        val ANSWER_TTL = 60.seconds

        /** The floor of a back-off, and the back-off when no Retry-After is given. */
        val SHED_FLOOR = 60.seconds

        /** The longest back-off honoured. */
        val SHED_CEILING = 10.minutes

        /**
         * The start's 429 hold: Retry-After, or sixty seconds without one, kept
         * between one second and [SHED_CEILING].
         */
        fun startRateLimitHold(retryAfterSeconds: Long?): Duration =
            (retryAfterSeconds ?: DEFAULT_RATE_LIMIT_SECONDS)
                .seconds.coerceIn(1.seconds, SHED_CEILING)
    }
}
