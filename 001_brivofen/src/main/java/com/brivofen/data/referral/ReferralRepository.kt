package com.brivofen.data.referral

import com.brivofen.data.auth.AuthRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The referral program's repository.
 *
 * It holds the program's state, decides when a snapshot refetch is needed,
 * submits claims, replays pending claims, and keeps the last good snapshot
 * mirrored on disk.
 */
class ReferralRepository(
    private val api: ReferralApi,
    private val snapshotStore: ReferralSnapshotStore,
    private val introStore: ReferralIntroStore,
    pendingStore: PendingReferralStore,
    private val authRepository: AuthRepository,
    /** Process lifetime: the owner of everything that must outlive a session. */
    private val appScope: CoroutineScope,
) {
    /**
     * Starts with no program, not refreshing and no error; the eligibility flag is read once, at
     * construction.
     */
    internal val _state = MutableStateFlow(
        ReferralState(
            isEligible(),
            null,
            false,
            null,
        )
    )
    val state: StateFlow<ReferralState> = _state.asStateFlow()

    /** The one-shot onboarding intro has been seen. */
    val introSeen: StateFlow<Boolean> = introStore.introSeen
        .catch { warn("reading the intro flag failed", it) }
        .stateIn(appScope, SharingStarted.Eagerly, initialValue = true)

    /**
     * One replayed slot plus DROP_OLDEST means tryEmit never fails and a new code replaces the
     * held one. Late subscribers still get the held code until consumeIncomingCode clears it.
     */
    private val _incomingCodes = MutableSharedFlow<ReferralIncomingCode>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /** Incoming referral codes, held until taken. */
    val incomingCodes: SharedFlow<ReferralIncomingCode> = _incomingCodes.asSharedFlow()

    /** Who this instance's state belongs to; bumped when a session ends. */
    private val accountEpoch = AtomicInteger(0)

    /** Everything that reads or writes account-local state runs under this. */
    private val accountLock = Mutex()

    /** Cancelled and replaced when the session ends. */
    private val sessionScope = AtomicReference(childScopeOf(appScope))
    /**
     * Guards inFlightRefresh and the three time marks below. When both locks are needed, it is
     * taken before accountLock.
     */
    private val refreshGate = Mutex()
    private var inFlightRefresh: Job? = null

    private var freshUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var retryFloorUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var shedUntil: TimeSource.Monotonic.ValueTimeMark? = null

    private val pending: PendingClaims = PendingClaims(
        pendingStore,
        { code, source -> submitClaim(code, source) },
        { isEligible() },
        // Read live: the session scope is replaced when a session ends.
        { sessionScope.get() },
    )

    init {
        // Session lifetime mirrors login.
        appScope.launch {
            combine(
                authRepository.isLoggedIn,
                authRepository.isScoped,
            ) { loggedIn, scoped -> loggedIn && !scoped }
                .collect { valid ->
                    ReferralEligibilityCollector(this@ReferralRepository).emit(valid)
                    if (valid) onSessionStarted() else onSessionEnded()
                }
        }

        // Restarts the session when the lifecycle turns eligible again.
        appScope.launch {
            // The first value only records eligibility. Afterwards only a false-to-true
            // change restarts the session.
            var sessionSeen = false
            var initial = true
            authRepository.sessionLifecycle.collect { lifecycle ->
                val eligible = lifecycle
                if (initial) {
                    initial = false
                    sessionSeen = eligible
                    return@collect
                }
                val turnedEligible = eligible && !sessionSeen
                sessionSeen = eligible
                if (turnedEligible && isEligible()) {
                    onSessionStarted()
                }
            }
        }
    }

    /**
     * Replay due pending claims and refetch unless the snapshot is still fresh
     * or a retry floor holds. Joins a refetch already in flight.
     */
    fun refreshIfStale() {
        if (!isEligible()) return
        val scope = sessionScope.get()
        // Two separate launches, so a slow replay never delays the refetch. Both die with the
        // session scope.
        scope.launch { pending.submitIfDue() }
        scope.launch { startRefresh(forced = false) }
    }

    /** Ask for fresh data no matter how fresh the snapshot is, and wait for it. */
    suspend fun refresh(): ReferralState {
        // This is null when signed out or inside a shed window, so the current state comes back
        // without a fetch. It may also join a non-forced fetch already running.
        startRefresh(forced = true)?.join()
        return state.value
    }

    /**
     * Send a claim for the code found in [input].
     *
     * Signed out, this answers a retry-later; without a readable code, a refusal.
     */
    suspend fun claim(input: String, source: ReferralClaimSource): ReferralClaimResult {
        val code = ReferralCode.extract(input)
        // Signed out always answers retry-later, even for input with no readable code.
        if (!isEligible()) {
            return ReferralClaimResult.RetryLater(ReferralRetryReason.SIGN_IN_REQUIRED, null)
        }
        if (code != null) return submitClaim(code, source)
        return ReferralClaimResult.Refused(ReferralRefusal.INVALID_CODE)
    }

    /** Hold an incoming code until taken, replacing any older one. */
    fun deliverIncomingCode(code: String, source: ReferralClaimSource) {
        val normalized = ReferralCode.normalize(code) ?: return
        _incomingCodes.tryEmit(ReferralIncomingCode(normalized, source))
        journal("Referral code received", mapOf("source" to source.wire))
    }

    /** Forget the held code. */
    fun consumeIncomingCode() {
        _incomingCodes.resetReplayCache()
    }

    /** Submit a code now while signed in, otherwise keep it for the next login. */
    fun offerPendingCode(code: String, source: ReferralClaimSource) {
        appScope.launch { offerPendingCodeAndAwait(code, source) }
    }

    /**
     * [offerPendingCode], waited for.
     *
     * Returns `true` for a code that does not normalize, otherwise what the
     * pending claims answered to the offer.
     */
    suspend fun offerPendingCodeAndAwait(code: String, source: ReferralClaimSource): Boolean {
        val normalized = ReferralCode.normalize(code) ?: return true
        val kept = pending.offer(normalized, source)
        if (isEligible()) sessionScope.get().launch { pending.submitIfDue() }
        return kept
    }

    /** Keep [code] together with the retry-later [answer] it already got. */
    fun keepClaimForLater(
        code: String,
        source: ReferralClaimSource,
        answer: ReferralClaimResult.RetryLater,
    ) {
        val normalized = ReferralCode.normalize(code) ?: return
        appScope.launch { pending.offerAnswered(normalized, source, answer) }
    }

    /** Record the intro as seen; a failed write is only logged. */
    suspend fun markIntroSeen() {
        try {
            introStore.markSeen()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            warn("saving the intro flag failed", error)
        }
    }

    /** A session became valid: warm from this user's snapshot, then replay pending claims. */
    internal suspend fun onSessionStarted() {
        if (isEligible()) {
            // Captured before the suspending read, so forAccount drops the snapshot if the session
            // ended meanwhile.
            val epoch = accountEpoch.get()
            val snapshot = try {
                // The login this handler observed may have ended while the read
                // waited; a snapshot loaded then must be rejected, not installed.
                authRepository.currentUser.first()?.userId
                    ?.let { snapshotStore.load(it) }
                    ?.toDomain()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A failed read must not skip the pending replay below.
                warn("reading the snapshot failed", error)
                null
            }
            if (snapshot != null) {
                forAccount(epoch) {
                    _state.update {
                        // Only fills an empty slot, so a fetch that landed first is not
                        // overwritten by the older disk copy.
                        if (it.program == null) it.copy(program = snapshot)
                        else it
                    }
                }
            }
        }
        sessionScope.get().launch { pending.submitIfDue() }
    }

    internal suspend fun onSessionEnded() {
        // Same lock order as runRefresh (refreshGate, then accountLock), so the two cannot
        // deadlock.
        refreshGate.withLock {
            // The old job dies with the old scope below. Forgetting it keeps the next startRefresh
            // from joining it.
            inFlightRefresh = null
            freshUntil = null
            retryFloorUntil = null
            shedUntil = null
            accountLock.withLock {
                // Under the lock, so no account write can interleave with the reset.
                accountEpoch.addAndGet(1)
                // The new scope is installed before the old one is cancelled, so any launch after
                // this lands in the new session.
                sessionScope.getAndSet(childScopeOf(appScope)).cancel()
                _state.value = ReferralState(
                    isEligible(),
                    null,
                    false,
                    null,
                )
                try {
                    // The disk mirror never outlives the session that wrote it.
                    snapshotStore.clear()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    warn("wiping the snapshot failed", error)
                }
            }
        }
    }

    /**
     * Start a refetch, or return the one in flight. Forced calls skip the
     * freshness and retry floors but never the shed window; returns null when
     * nothing runs.
     */
    private suspend fun startRefresh(forced: Boolean): Job? =
        refreshGate.withLock {
            // A finished or cancelled job left here is ignored.
            val running = inFlightRefresh?.takeIf { it.isActive }
            if (running != null) return@withLock running
            // A shed window blocks forced calls too.
            if (!isEligible() || shedUntil.isPending) return@withLock null
            if (!forced && (freshUntil.isPending || retryFloorUntil.isPending)) {
                return@withLock null
            }

            val epoch = accountEpoch.get()
            _state.update { it.copy(refreshing = true) }
            // The job is recorded before the gate is released, so concurrent callers join it
            // instead of starting a second fetch.
            val job = sessionScope.get().launch {
                runRefresh(epoch)
            }
            inFlightRefresh = job
            job
        }

    private suspend fun runRefresh(epoch: Int) {
        // The network call runs outside the gate; only the commit holds it.
        val outcome = ReferralWire.fetchMe(api)
        refreshGate.withLock {
            // On an epoch change the whole outcome is dropped, floors included.
            forAccount(epoch) { commitRefresh(outcome) }
        }
    }

    private suspend fun commitRefresh(outcome: MeOutcome) {
        val now = TimeSource.Monotonic.markNow()

        val program = when (outcome) {
            is MeOutcome.Answered -> outcome.me.toDomain()
            // Absent is the program's off-state, not an error.
            MeOutcome.Absent -> ReferralProgram.Disabled
            is MeOutcome.Shed, is MeOutcome.Failed -> null
        }

        // Answered and Absent restart the freshness clock; Shed and Failed
        // only set their own floors.
        when (outcome) {
            is MeOutcome.Answered, MeOutcome.Absent -> {
                // An answer at time t makes non-forced calls return null until t + 5 minutes.
                freshUntil = now + ANSWER_TTL
                retryFloorUntil = null
            }
            is MeOutcome.Shed -> {
                // The server hint is clamped: 5 s becomes 60 s, 3600 s becomes 10 minutes, and a
                // missing hint becomes 60 s.
                val wait = outcome.retryAfterSeconds
                    ?.toDuration(DurationUnit.SECONDS)
                    ?.coerceIn(SHED_FLOOR, SHED_CEILING)
                    ?: SHED_FLOOR
                shedUntil = now + wait
            }
            is MeOutcome.Failed -> retryFloorUntil = now + FAILURE_RETRY_FLOOR
        }

        // Only an Enabled answer is mirrored to disk. Disabled clears the disk copy, and Shed or
        // Failed leave it untouched.
        program?.let {
            val me = (outcome as? MeOutcome.Answered)?.me
            persistSnapshot(if (it is ReferralProgram.Enabled) me else null)
        }

        _state.update {
            it.copy(
                program = program ?: it.program,
                refreshing = false,
                error = outcome.loadError,
            )
        }
    }

    private suspend fun submitClaim(code: String, source: ReferralClaimSource): ReferralClaimResult {
        val epoch = accountEpoch.get()
        // Posted without any lock; the epoch captured above decides whether the result still
        // applies.
        val result = ReferralWire.postClaim(api, code, source)
        // A disabled answer under the lock it checks: otherwise a sign-out that
        // lands between the check and the write installs the previous
        // account's Disabled state on whoever signed in next.
        when (result) {
            is ReferralClaimResult.Applied -> accountLock.withLock {
                if (accountEpoch.get() == epoch) {
                    // Refetch once any refresh already in flight has landed.
                    sessionScope.get().launch {
                        // Waits for an in-flight refresh first. Otherwise refresh() would merely
                        // join a fetch started before the claim and return pre-claim data.
                        refreshGate.withLock { inFlightRefresh?.takeIf { it.isActive } }?.join()
                        refresh()
                    }
                }
            }
            ReferralClaimResult.Refused(ReferralRefusal.PROGRAM_DISABLED) ->
                accountLock.withLock {
                    if (accountEpoch.get() == epoch) {
                        _state.update { it.copy(program = ReferralProgram.Disabled) }
                        persistSnapshot(null)
                    }
                }
            else -> Unit
        }
        // Journaled for every result, including ones dropped by an epoch change.
        journalClaim(source, result)
        return result
    }

    /** Run [write] only if this instance still holds [epoch]'s account. */
    private suspend inline fun forAccount(epoch: Int, write: () -> Unit): Boolean =
        accountLock.withLock {
            val current = accountEpoch.get() == epoch
            if (current) write()
            current
        }

    /**
     * Reads the StateFlow values directly, so it never suspends.
     */
    internal fun isEligible(): Boolean =
        authRepository.isLoggedIn.value && !authRepository.isScoped.value

    private suspend fun persistSnapshot(me: ReferralMeDto?) {
        try {
            val userId = authRepository.currentUser.first()?.userId
            if (me != null && userId != null) snapshotStore.save(userId, me)
            else snapshotStore.clear()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Only logged: the in-memory state already holds the fresh data.
            warn("writing the snapshot failed", error)
        }
    }

    private companion object {
        /**
         * Non-forced refetches are skipped for this long after an answer or an absent program.
         */
        val ANSWER_TTL = 5.toDuration(DurationUnit.MINUTES)
        /**
         * After a failure, only forced refetches may run within this window.
         */
        val FAILURE_RETRY_FLOOR = 30.toDuration(DurationUnit.SECONDS)
        /**
         * Bounds for the server's retry-after hint on a shed response; a shed window blocks even
         * forced refetches.
         */
        val SHED_FLOOR = 60.toDuration(DurationUnit.SECONDS)
        val SHED_CEILING = 10.toDuration(DurationUnit.MINUTES)
    }
}
