/*
 * Fetches the App Store plan config and publishes the result through a StateFlow. refresh launches
 * start, which decides under the gate mutex whether a read is due and launches readConfig;
 * readConfig fetches outside the lock, then commits under it against the account epoch captured at
 * launch. Enabled and Disabled outcomes become the held answer with a freshness mark. Rate limits
 * and failures show Unavailable only when no answer is held, and they schedule a forced start
 * later. All mutable fields are written only while holding gate, and endSession resets them
 * together.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.googleplay.PlaySession
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads the App Store plan config and holds the answer. An answer goes stale
 * after [ANSWER_TTL], a rate limit sheds reads for a while, and an unanswered
 * read is retried on a backoff. [endSession] drops all of it.
 */
internal class AppStoreConfigLoader(
    private val api: AppStoreApi,
    private val session: PlaySession,
    private val bundleIdentifier: String?,
) {
    /**
     * Starts at Unknown; Loading and Unavailable are only set while no Enabled or Disabled answer
     * is held.
     */
    private val _state = MutableStateFlow<AppStoreConfigState>(AppStoreConfigState.Unknown)
    val state: StateFlow<AppStoreConfigState> = _state.asStateFlow()

    private val gate = Mutex()
    private var inFlight: Job? = null
    private var freshUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var answeredHints: AppStoreConfigHints? = null
    private var shedUntil: TimeSource.Monotonic.ValueTimeMark? = null
    /**
     * Counts consecutive Failed outcomes since the last answer and picks the RETRY_STEPS entry for
     * the next wait.
     */
    private var failures = 0
    private var retryTimer: Job? = null

    /** Starts a read unless one is running; [forced] skips the freshness check. */
    fun refresh(forced: Boolean) {
        // Eligibility is checked here without the lock to skip launching, and again inside start
        // under the gate.
        if (!session.eligible()) return
        session.scope.launch { start(forced) }
    }

    /** Records a disabled answer for the given account, keeping the current web checkout offer. */
    suspend fun markDisabled(accountEpoch: Int) {
        gate.withLock {
            // The disabled answer is recorded through session.forAccount with the caller's epoch,
            // the same path a fetched outcome takes.
            session.forAccount(accountEpoch) {
                answered(AppStoreConfigState.Disabled((_state.value).webCheckoutOffer), answeredHints)
            }
        }
    }

    /**
     * Ends the signed-in session under the gate: the loader's jobs, marks and
     * answer are dropped, [end] runs, and the state returns to Unknown.
     */
    suspend fun endSession(end: suspend () -> Unit) {
        gate.withLock {
            // Clearing inFlight and the marks lets the next start launch a read at once, with no
            // shed or freshness wait carried over from the old session.
            inFlight = null
            freshUntil = null
            answeredHints = null
            shedUntil = null
            failures = 0
            retryTimer = null
            end()
            _state.value = AppStoreConfigState.Unknown
        }
    }

    internal suspend fun start(forced: Boolean) {
        // Hints are read fresh each time; a change since the last answer
        // warrants a new read even while the answer is still fresh.
        val hints = api.currentHints()
        gate.withLock {
            // Idle when no read was ever launched or the last one has completed or been cancelled.
            val idle = inFlight?.isActive != true
            // An answer given 3 minutes ago with unchanged hints is not due, unless the call is
            // forced; if the hints changed, it is due immediately.
            val due = forced || !freshUntil.isPending() || hints != answeredHints
            val allowed = session.eligible() && !shedUntil.isPending() && due
            if (idle && allowed) {
                // The epoch is captured now so that the outcome is committed through forAccount
                // for the account that started the read.
                val accountEpoch = session.epoch
                // A held answer stays visible during a background refresh instead of flipping to
                // Loading.
                if (!_state.value.isAnswer()) _state.value = AppStoreConfigState.Loading
                inFlight = session.scope.launch { readConfig(accountEpoch, hints) }
            }
        }
    }

    private suspend fun readConfig(accountEpoch: Int, hints: AppStoreConfigHints) {
        val outcome = AppStoreWire.fetchConfig(api, hints)
        gate.withLock {
            session.forAccount(accountEpoch) { commit(outcome, hints) }
        }
    }

    private fun commit(
        outcome: AppStoreConfigOutcome,
        hints: AppStoreConfigHints?,
    ) {
        when (outcome) {
            is AppStoreConfigOutcome.Enabled ->
                answered(
                    if (isThisApp(outcome.config)) {
                        AppStoreConfigState.Enabled(outcome.config, outcome.webCheckout)
                    } else {
                        foreignBundle(outcome.webCheckout)
                    },
                    hints,
                )
            is AppStoreConfigOutcome.Disabled ->
                answered(AppStoreConfigState.Disabled(outcome.webCheckout), hints)
            is AppStoreConfigOutcome.RateLimited -> {
                // Retry-After is clamped to 60 seconds through 10 minutes: 5 gives 60s, 3600 gives
                // 10 minutes, and a missing value gives 60s.
                val hold =
                    (outcome.retryAfterSeconds?.seconds ?: SHED_FLOOR)
                        .coerceIn(SHED_FLOOR, SHED_CEILING)
                shedUntil = TimeSource.Monotonic.markNow() + hold
                unanswered(hold)
            }
            AppStoreConfigOutcome.Failed -> {
                failures += 1
                // The first failure waits 30s, the second 2 minutes, and the third and every later
                // one 10 minutes, until an answer resets the count.
                val wait = RETRY_STEPS[(failures - 1).coerceAtMost(RETRY_STEPS.lastIndex)]
                unanswered(wait)
            }
        }
    }

    /** A missing bundle id either side excuses the mismatch. */
    private fun isThisApp(config: AppStoreConfig): Boolean {
        val own = bundleIdentifier?.trim().orEmpty()
        // An own id of " " trims to empty and matches any config; "a.b" matches only "a.b" or an
        // empty config id.
        return own.isEmpty() || config.bundleId.isEmpty() || config.bundleId == own
    }

    private fun foreignBundle(webCheckout: AppStoreWebCheckoutOffer?): AppStoreConfigState {
        journalStoreKit(
            STEP_CONFIG,
            OUTCOME_FOREIGN_BUNDLE,
        )
        return AppStoreConfigState.Disabled(webCheckout)
    }

    private fun answered(
        answer: AppStoreConfigState,
        hints: AppStoreConfigHints?,
    ) {
        _state.value = answer
        answeredHints = hints
        // Until this mark passes, an unforced start with the same hints launches no read.
        freshUntil = TimeSource.Monotonic.markNow() + ANSWER_TTL
        failures = 0
        // A pending retry is no longer needed once an answer exists.
        retryTimer?.cancel()
        retryTimer = null
    }

    private fun unanswered(wait: Duration) {
        // An answer already in place is never overwritten by a failure.
        if (_state.value.isAnswer()) return
        _state.value = AppStoreConfigState.Unavailable
        retryTimer?.cancel()
        retryTimer = session.scope.launch {
            // The extra second makes sure the shed mark has already passed when the retry runs, so
            // a 60s hold fires at 61s rather than being rejected.
            delay(wait + TIMER_MARGIN)
            // The forced start re-checks eligibility and the shed mark under the gate.
            start(true)
        }
    }

    private companion object {
        val ANSWER_TTL = 10.minutes
        val SHED_FLOOR = 60.seconds
        val SHED_CEILING = 10.minutes
        val RETRY_STEPS = listOf(30.seconds, 2.minutes, 10.minutes)
        val TIMER_MARGIN = 1.seconds
        const val STEP_CONFIG = "config"
        const val OUTCOME_FOREIGN_BUNDLE = "foreign_bundle"
    }
}

// True while the mark still lies in the future; a missing mark is never pending.
private fun TimeSource.Monotonic.ValueTimeMark?.isPending(): Boolean =
    this?.hasNotPassedNow() ?: false

// Enabled and Disabled are the states that carry a fetched answer.
internal fun AppStoreConfigState.isAnswer(): Boolean =
    this is AppStoreConfigState.Enabled || this is AppStoreConfigState.Disabled
