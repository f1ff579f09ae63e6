package com.brivofen.data.whitelist

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.network.runCatchingCancellable
import com.brivofen.util.logWarning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import com.brivofen.core.error.AppError
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetDocument
import com.brivofen.util.AnswerCadence
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** How long a server answer is kept as fresh. */
internal val ANSWER_TTL = 60.seconds

/** Lower bound of the shed delay. */
internal val SHED_FLOOR = 60.seconds

/** Upper bound of the shed delay. */
internal val SHED_CEILING = 10.minutes

/**
 * Picks between the held quota and the offline one: the offline reading wins only
 * over a server answer that is older than it.
 */
fun effectiveQuota(held: WhitelistQuota?, offline: WhitelistQuota?): WhitelistQuota? = when {
    held == null -> offline
    offline == null -> held
    held.source == WhitelistQuotaSource.ANSWER &&
        offline.asOfEpochSeconds > held.asOfEpochSeconds -> offline
    else -> held
}

/** Builds the [WhitelistQuotaRepository] with its store, session and working-set feed. */
internal fun whitelistQuotaRepository(
    routes: WhitelistQuotaRoutes,
    preferencesStore: PreferencesStore,
    authRepository: AuthRepository,
    workingSetRepository: WorkingSetRepository,
    appScope: CoroutineScope,
): WhitelistQuotaRepository {
    val store = WhitelistQuotaStore(preferencesStore)
    val session = WhitelistQuotaSession(
        isLoggedIn = authRepository.isLoggedIn,
        sessionLifecycle = authRepository.sessionLifecycle,
        currentUserId = { authRepository.currentUser.first()?.userId },
    )
    return WhitelistQuotaRepository(
        routes = routes,
        store = store,
        session = session,
        workingSetDocuments = workingSetRepository.state.map { it.document }.distinctUntilChanged { old, new -> old === new },
        appScope = appScope,
    )
}

/** Stamps a reading without its own timestamp with the time it arrived. */
internal fun WhitelistQuota.stampedAt(arrivedAtEpochSeconds: Long): WhitelistQuota =
    if (asOfEpochSeconds > 0) this else copy(asOfEpochSeconds = arrivedAtEpochSeconds)

internal fun warn(message: String, error: Throwable) {
    logWarning("WhitelistQuota", message, error)
}

/**
 * The document's exhausted-quota verdict; one without an issue time is stamped with the time it
 * arrived. `null` when the document carries no exhausted quota.
 */
internal fun WorkingSetDocument.toWhitelistQuota(nowEpochSeconds: () -> Long): WhitelistQuota? =
    whitelistQuotaVerdict()?.stampedAt(nowEpochSeconds())

/**
 * Handles one session-lifecycle reading: a start runs [onStarted]; an end runs [onEnded] only once
 * a start has been seen. A failing handler is logged, not thrown. Returns whether it was a start.
 */
internal suspend fun Boolean.shouldRefresh(
    sessionSeen: Boolean,
    onStarted: suspend () -> Unit,
    onEnded: suspend () -> Unit,
): Boolean {
    runCatchingCancellable { if (this) onStarted() else if (sessionSeen) onEnded() }
        .onFailure { warn(if (this) "handling a session start failed" else "handling a session end failed", it) }
    return this
}

/*
 * Keeps one account's whitelist quota by merging two sources, the working-set documents and a held
 * slot, into the `state` flow, and uses it to decide whether quota-spending legs must be refused.
 * The held slot is filled by network reads, by answers and refusals handed in from outside, and by
 * a disk snapshot restored on session start. Every mutation of the slots, the cadence, the epoch
 * and the running read happens under one mutex and ends in `publishLocked`. An account epoch,
 * bumped on each session end, lets late reads, answers and restores see that the account changed
 * and drop their result. Session start and end are driven by a collector started in `init`, so the
 * repository must be built in a scope that outlives the session.
 */
/**
 * The whitelist quota, persisted per account to [WhitelistQuotaStore] and surfaced as
 * [state].
 *
 * Two slots feed [state]:
 *  - the working-set documents ([offline]);
 *  - the held slot, written by live answers, relay refusals and the restored snapshot.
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

    /** Guards the cadence, the held slot, the account epoch and the in-flight read. */
    private val lock = Mutex()

    /** The held slot's quota and the moment it arrived live (`null` for a restored one). */
    private val heldArrival = MutableStateFlow<HeldArrival?>(null)

    /** Network read cadence: answer freshness plus server shed back-off, timed by
     *  [timeSource]. */
    private val cadence = AnswerCadence(ANSWER_TTL, SHED_FLOOR, SHED_CEILING, timeSource)
    // Captured when a read, an adopted answer or a restore begins and compared again under the
    // lock; e.g. a read started at epoch 3 whose sign-out bumps it to 4 is discarded.
    private var accountEpoch = 0
    // Live or restored answer; a restore only fills it while it is still null, so a live answer
    // always wins.
    private var held: WhitelistQuota? = null
    // Quota from the latest working-set document; a null document clears it.
    private var offline: WhitelistQuota? = null
    // The only running read; reused by concurrent callers and cancelled on session end.
    private var inFlight: Job? = null

    // Written only by `publishLocked`, so it always reflects both slots at their last locked
    // update.
    private val _state = MutableStateFlow<WhitelistQuota?>(null)

    /** The effective quota, or `null` when neither slot holds one. */
    val state: StateFlow<WhitelistQuota?> = _state.asStateFlow()

    /**
     * The refusal behind the latest quota teardown, kept until it is consumed. Cleared on
     * sign-out.
     */
    private val _teardownNotice = MutableStateFlow<AppError.Vpn.WhitelistQuotaExceeded?>(null)
    // Holds only the latest teardown; a newer one overwrites an unconsumed one.
    val teardownNotice: StateFlow<AppError.Vpn.WhitelistQuotaExceeded?> =
        _teardownNotice.asStateFlow()

    fun noteTeardown(refusal: AppError.Vpn.WhitelistQuotaExceeded) {
        _teardownNotice.value = refusal
    }

    fun consumeTeardownNotice() {
        _teardownNotice.value = null
    }

    init {
        // The working-set writer: every document refreshes the offline slot.
        appScope.launch {
            // Runs for the life of `appScope`; the lock keeps this write from interleaving with a
            // session-end wipe or a held update.
            workingSetDocuments.collect { document ->
                val quota = document?.toWhitelistQuota(nowEpochSeconds)
                lock.withLock {
                    offline = quota
                    publishLocked()
                }
            }
        }
        // One collector for both session edges: a start restores the snapshot, an end
        // wipes it.
        appScope.launch {
            // Local to this collector; it stays true once `shouldRefresh` has returned true and is
            // passed back on every later lifecycle value.
            var sessionSeen = false
            session.sessionLifecycle.collect { lifecycle ->
                if (lifecycle.shouldRefresh(
                        sessionSeen,
                        onStarted = { onSessionStarted() },
                        onEnded = { onSessionEnded() },
                    )
                ) sessionSeen = true
            }
        }
    }

    /**
     * The refusal for the current quota if its allowance is exhausted right now, else
     * `null`. Pure and local.
     */
    fun exhaustedRefusal(): AppError.Vpn.WhitelistQuotaExceeded? {
        val now = nowEpochSeconds()
        val quota = _state.value ?: return null
        return if (quota.isExhaustedAt(now)) quota.toRefusal() else null
    }

    /**
     * Like [exhaustedRefusal], but a free-plan refusal stands down when the held answer
     * predates the subscription's premium confirmation.
     */
    fun exhaustedRefusal(
        subscription: SubscriptionSource,
    ): AppError.Vpn.WhitelistQuotaExceeded? {
        val quota = _state.value ?: return null
        // The exhaustion check runs before the plan is examined, so a non-exhausted quota never
        // yields a refusal.
        if (!quota.isExhaustedAt(nowEpochSeconds())) return null
        val refusal = quota.toRefusal() ?: return null
        val since = subscription.premiumConfirmedSince.value
        // The arrival counts only when the held quota is the very value now in `state`; if the
        // offline slot drives `state`, `arrival` is null and the refusal stands.
        val arrival = heldArrival.value?.takeIf { it.quota == quota }
        // The held answer predates premium when it arrived strictly before the
        // confirmation, or was restored from disk (no arrival mark). Without a matching
        // held arrival the refusal stands.
        val predatesPremium = since != null && arrival != null &&
            arrival.at.let { it == null || it < since }
        // E.g. a free answer that arrived live before premium was confirmed is dropped; the same
        // answer arriving after confirmation is still returned.
        return if (refusal.plan == "free" && predatesPremium) null else refusal
    }

    /**
     * Are the quota-spending automatic legs closed — exhausted OR free-plan? Reads the
     * current [state] only.
     */
    fun automaticLegsClosed(): Boolean =
        exhaustedRefusal() != null || _state.value?.isFreePlan == true

    /**
     * Honour the cadence only: a no-op while an answer is fresh or shed.
     */
    fun refreshIfStale() {
        // Not forced, so freshness, shedding, a running read or a closed session all make this
        // launch end without a read.
        appScope.launch { lock.withLock { startReadLocked(force = false) } }
    }

    /** Fire-and-forget [refresh]. */
    fun requestRefresh() {
        appScope.launch { refresh() }
    }

    /**
     * Bypass a fresh answer and bring [state] up to the server: waits out any running
     * read, then forces a new one and waits for it. [refreshBilling] is passed on to the
     * quota fetch. Returns the resulting [state] value.
     */
    suspend fun refresh(refreshBilling: Boolean = false): WhitelistQuota? {
        // Let a running read finish before forcing a new one.
        lock.withLock { inFlight?.takeIf { it.isActive } }?.join()
        // The lock is released between the wait and the start, so another caller may start a read
        // first; `startReadLocked` then hands back that running job instead.
        val refresh = lock.withLock {
            startReadLocked(force = true, refreshBilling = refreshBilling)
        }
        // No read started (closed session or shed), so the current value is returned without
        // touching the network.
        if (refresh == null) return _state.value
        refresh.join()
        return _state.value
    }

    /** The account generation; it is bumped on every session end. */
    suspend fun currentEpoch(): Int = lock.withLock { accountEpoch }

    /**
     * Absorb an answer only while the account still owns [epoch] and a session is open.
     * The answer is timestamped here. Returns whether it was absorbed.
     */
    suspend fun adoptAnswer(quota: WhitelistQuota, epoch: Int): Boolean = lock.withLock {
        // The caller is expected to have taken `epoch` from `currentEpoch` before its request; an
        // answer for a signed-out or earlier account is refused.
        if (epoch != accountEpoch || !session.isLoggedIn.value) return@withLock false
        // A pushed answer also counts as fresh, so the next `refreshIfStale` skips its own read.
        cadence.markFresh()
        adoptLocked(quota.stampedAt(nowEpochSeconds()))
        true
    }

    /** Fold a refusal's payload into the held slot. Logged-out moments drop it. */
    suspend fun noteRefusal(refusal: AppError.Vpn.WhitelistQuotaExceeded) {
        // Checked before the lock, so a refusal arriving after sign-out never refills the slot
        // that was just cleared.
        if (!session.isLoggedIn.value) return
        lock.withLock { adoptLocked(refusal.toQuota(nowEpochSeconds())) }
    }

    /**
     * [lock] held. Starts a read unless one is running, the session is closed, the
     * server shed us, or (unless [force]) the last answer is still fresh.
     */
    private fun startReadLocked(
        force: Boolean,
        refreshBilling: Boolean = false,
    ): Job? {
        // A read already running serves a concurrent caller too.
        inFlight?.takeIf { it.isActive }?.let { return it }
        if (!session.isLoggedIn.value) return null
        // Shedding blocks forced reads too; only the cadence's own back-off lifts it.
        if (cadence.isShed()) return null
        if (!force && cadence.isFresh()) return null
        // Captured under the lock so `runRead` can tell whether a session end happened while it
        // was fetching.
        val epoch = accountEpoch
        return appScope.launch { runRead(epoch, refreshBilling) }.also { inFlight = it }
    }

    /** Fetches the quota and absorbs the outcome only if the account still owns [epoch]. */
    private suspend fun runRead(epoch: Int, refreshBilling: Boolean) {
        // The fetch runs outside the lock; the lambda lets it consult the live session state while
        // it works.
        val read = WhitelistQuotaWire.fetch(routes, refreshBilling) {
            session.isLoggedIn.value
        }
        lock.withLock {
            // A session end bumped the epoch meanwhile, so the outcome, including any shed delay,
            // belongs to a gone account.
            if (epoch != accountEpoch) return@withLock
            // Marked for every outcome, including a failure, so a non-forced read waits on the
            // cadence before trying again.
            cadence.markFresh()
            when (read) {
                is QuotaRead.Answered -> adoptLocked(read.quota.stampedAt(nowEpochSeconds()))
                is QuotaRead.Shed -> cadence.shed(read.retryAfterSeconds)
                is QuotaRead.Failed -> warn(
                    "quota read failed (${if (read.reached) "answered" else "unreached"})",
                    read.cause,
                )
            }
        }
    }

    /**
     * [lock] held. Puts a live answer into the held slot, marking its arrival, and
     * saves it for the current user. The save is best-effort.
     */
    private suspend fun adoptLocked(quota: WhitelistQuota) {
        held = quota
        // The arrival mark lets the premium check in `exhaustedRefusal` tell answers from before
        // and after a confirmation apart.
        heldArrival.value = HeldArrival(quota, TimeSource.Monotonic.markNow())
        // Published before saving, so `state` updates even when the save fails.
        publishLocked()
        try {
            // With no signed-in user id the answer is kept in memory only.
            session.currentUserId()?.let { store.save(it, quota) }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still unwinds instead of being logged as a
            // save failure.
            throw e
        } catch (e: Throwable) {
            warn("writing the snapshot failed", e)
        }
    }

    /**
     * Restores the saved snapshot for the signed-in user, unless the account changed
     * meanwhile or the held slot already has an answer. Best-effort.
     */
    private suspend fun onSessionStarted() {
        // The load runs outside the lock so disk access never blocks readers and writers; the
        // epoch taken here is rechecked afterwards.
        val epoch = lock.withLock { accountEpoch }
        val userId = session.currentUserId() ?: return
        val restored = try {
            store.load(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            warn("reading the snapshot failed", e)
            null
        } ?: return

        lock.withLock {
            // A live answer adopted during the load, or a sign-out, makes the loaded snapshot
            // stale.
            if (epoch != accountEpoch || held != null) return@withLock
            held = restored
            // A restored value has no live arrival mark.
            heldArrival.value = HeldArrival(restored, null)
            publishLocked()
        }
    }

    /**
     * Under [lock]: bumps the account epoch, cancels the running read, resets the
     * cadence, clears the held slot and the teardown notice, and wipes the saved
     * snapshot (best-effort).
     */
    private suspend fun onSessionEnded() {
        // Everything runs under one lock hold, so no read, answer or restore can slip in between
        // the epoch bump and the wipe.
        lock.withLock {
            accountEpoch++
            inFlight?.cancel()
            inFlight = null
            cadence.reset()
            held = null
            heldArrival.value = null
            _teardownNotice.value = null
            publishLocked()
            try {
                // Runs while the lock is held, so other locked work waits until the wipe finishes
                // or fails.
                store.clear()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                warn("wiping the snapshot failed", e)
            }
        }
    }

    /** [lock] held. Publishes the effective quota of the two slots. */
    private fun publishLocked() {
        // Both slots feed one value through `effectiveQuota`; `state` is null only when that
        // returns null.
        _state.value = effectiveQuota(held, offline)
    }
}
