package com.brivofen.data.billing.whitelist

import kotlin.time.Duration.Companion.minutes
import com.brivofen.data.auth.AuthRepository
import com.brivofen.util.isPending
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * How long the server's answer stays fresh.
 */
internal val ANSWER_TTL = 10.minutes

/**
 * The "not eligible" TTL, much shorter than [ANSWER_TTL].
 */
internal val NOT_ELIGIBLE_TTL = 1.minutes

/**
 * After this long the client stops trusting its own eligibility answer and
 * re-asks.
 */
internal val STALE_AFTER = 30.minutes

/**
 * Under a persistent backend failure, still re-ask at most this often.
 */
internal val FAILURE_FLOOR = 1.minutes

/*
 * Keeps one observable copy of the whitelist catalogue for the signed-in account and decides when
 * to fetch it again. Both public triggers hop onto appScope, take the mutex and go through
 * startReadLocked, which allows at most one read job at a time. The read fetches without the lock,
 * then retakes it to publish the result and schedule the next allowed ask. A sign-out collector,
 * also under the lock, bumps the epoch and wipes all state.
 */
/**
 * The whitelist catalogue: whether the feature is on (and who may buy it),
 * and which packs there are.
 *
 * [requestRefresh] reads it from the server right away, [refreshIfStale] first
 * checks that the last answer is no longer fresh.
 */
class WhitelistPackCatalog(
    private val api: WhitelistPackApi,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope,
    // The clock is injectable; it defaults to [TimeSource.Monotonic].
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    private val lock = Mutex()

    /**
     * The account that is being asked about. Bumped on every sign-out, so a read
     * started for the previous account drops its answer.
     */
    private var accountEpoch = 0

    /**
     * The single running read job. A new read starts only once this is null or no longer active.
     */
    private var inFlight: Job? = null

    /**
     * The earliest moment a non-forced refresh may ask again. Cleared on sign-out.
     */
    private var askAgainAt: TimeMark? = null

    /**
     * When the last catalogue was accepted from the server.
     */
    private var answeredAt: TimeMark? = null

    /**
     * Null means no catalogue is known: before the first answer, after sign-out, or after failures
     * outlasting STALE_AFTER.
     */
    private val _state = MutableStateFlow<WhitelistPackCatalogue?>(null)

    /**
     * Kept across failed reads until a full [STALE_AFTER] has passed without an
     * accepted catalogue; cleared on sign-out.
     */
    val state: StateFlow<WhitelistPackCatalogue?> = _state.asStateFlow()

    init {
        // On every sign-out, forget everything learned for the previous account.
        // The reset runs under [lock] so it cannot interleave with a read that is
        // writing its answer at the same moment.
        appScope.launch {
            // After the first true value, each false value is a sign-out and triggers the reset
            // below.
            authRepository.sessionLifecycle
                .dropWhile { !it } // ignore the signed-out state before the first sign-in
                .filterNot { it }
                .collect {
                    lock.withLock {
                        accountEpoch += 1
                        // A read that still reaches the lock after this cancel is stopped by the
                        // epoch check in read.
                        inFlight?.cancel()
                        inFlight = null
                        askAgainAt = null
                        answeredAt = null
                        _state.value = null
                    }
                }
        }
    }

    /**
     * Re-reads the catalogue unless a read is running or the last answer is still fresh.
     */
    fun refreshIfStale() {
        // Returns at once. The checks and the launch happen later on appScope, so the caller
        // cannot tell whether a read started.
        appScope.launch { lock.withLock { startReadLocked(force = false) } }
    }

    /**
     * Re-reads the catalogue now, regardless of how fresh the last answer is.
     */
    fun requestRefresh() {
        appScope.launch { lock.withLock { startReadLocked(force = true) } }
    }

    /**
     * Starts a read unless one is running, nobody may be asked about, or (when not
     * forced) the last answer is still fresh. Must be called with [lock] held.
     */
    private fun startReadLocked(force: Boolean) {
        val running = inFlight?.isActive == true
        // Only a logged-in account that is not scoped is asked about.
        val mayAsk = authRepository.isLoggedIn.value && !authRepository.isScoped.value
        // A forced call ignores askAgainAt, but it still never runs beside an active read or for a
        // signed-out or scoped account.
        val fresh = !force && askAgainAt.isPending()
        if (running || !mayAsk || fresh) return
        // Captured under the lock, so the read can later tell whether a sign-out happened while it
        // was fetching.
        val epoch = accountEpoch
        // Cancelled on sign-out together with the account it was started for.
        inFlight = appScope.launch { read(epoch) }
    }

    /**
     * One read; anything other than an answered catalogue counts as no answer.
     */
    private suspend fun read(epoch: Int) {
        // The network call runs outside the lock, so a slow server does not block sign-out or new
        // refresh calls.
        val catalogue = (WhitelistPackWire.catalogue(api) as? CatalogueRead.Answered)?.catalogue
        lock.withLock {
            if (epoch != accountEpoch) return // the account changed meanwhile: drop the answer
            if (catalogue != null) {
                _state.value = catalogue
                answeredAt = timeSource.markNow()
            } else {
                // A failed read keeps the last catalogue until it is STALE_AFTER old.
                val lastOk = answeredAt
                if (lastOk == null || lastOk.elapsedNow() >= STALE_AFTER) {
                    _state.value = null
                    answeredAt = null
                }
            }
            // The wait before the next unforced ask depends on the outcome. For example, an answer
            // with enabled true and eligible false waits NOT_ELIGIBLE_TTL, a failure waits
            // FAILURE_FLOOR, and any other answer waits ANSWER_TTL.
            askAgainAt = timeSource.markNow() +
                when {
                    catalogue == null -> FAILURE_FLOOR
                    catalogue.enabled && !catalogue.eligible -> NOT_ELIGIBLE_TTL
                    else -> ANSWER_TTL
                }
        }
    }
}
