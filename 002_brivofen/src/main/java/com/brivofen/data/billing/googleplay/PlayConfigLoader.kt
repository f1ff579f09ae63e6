/*
 * Loads the Google Play configuration once it has been requested and publishes progress through a
 * state flow. request and refresh launch start on the session scope. Under the mutex, start skips
 * the load if a fetch is active, a rate-limit window is pending, or (unless forced) the last
 * answer is still fresh; otherwise it launches readConfig. An Enabled or Disabled answer opens a
 * ten-minute freshness window and clears retry state. Rate limits and failures schedule a forced
 * retry, and every field below is changed only while holding gate.
 */
package com.brivofen.data.billing.googleplay

import java.util.concurrent.atomic.AtomicBoolean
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
 * Loads and freshness-manages the Google Play configuration.
 */
internal class PlayConfigLoader(
    private val api: GooglePlayApi,
    private val session: PlaySession,
) {
    private val _state = MutableStateFlow<GooglePlayConfigState>(GooglePlayConfigState.Unknown)
    val state: StateFlow<GooglePlayConfigState> = _state.asStateFlow()

    /**
     * This flag is never cleared, even by endSession, so after the first request refresh keeps
     * working.
     */
    private val requested = AtomicBoolean(false)
    private val gate = Mutex()
    private var inFlight: Job? = null
    private var freshUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var shedUntil: TimeSource.Monotonic.ValueTimeMark? = null
    private var failures = 0
    private var retryTimer: Job? = null

    /** Marks the config as wanted and loads it (idempotent, TTL-guarded). */
    fun request() {
        requested.set(true)
        refresh(forced = false)
    }

    /** Reload if the answer has gone stale, or regardless when [forced]. */
    fun refresh(forced: Boolean) {
        if (requested.get() && session.eligible()) {
            session.scope.launch { start(forced) }
        }
    }

    /** The backend declined the account — report Disabled for the given account epoch. */
    suspend fun markDisabled(accountEpoch: Int) {
        gate.withLock {
            session.forAccount(accountEpoch) {
                answered(GooglePlayConfigState.Disabled)
            }
        }
    }

    /** Resets the loader's bookkeeping, runs [end], then reports Unknown. */
    suspend fun endSession(end: suspend () -> Unit) {
        gate.withLock {
            inFlight = null
            freshUntil = null
            shedUntil = null
            failures = 0
            retryTimer = null
            end()
            _state.value = GooglePlayConfigState.Unknown
        }
    }

    private suspend fun start(forced: Boolean) {
        gate.withLock {
            // These checks run again here because the launch in refresh is asynchronous.
            // Conditions may have changed, and a second fetch must not overlap an active one.
            if (inFlight?.isActive == true || !requested.get() || !session.eligible()) return
            if (shedUntil.isPending()) return
            if (!forced && freshUntil.isPending()) return
            val accountEpoch = session.epoch
            // An existing answer stays visible while it is refreshed; only a state that is not an
            // answer switches to Loading.
            if (!_state.value.isAnswer()) _state.value = GooglePlayConfigState.Loading
            inFlight = session.scope.launch { readConfig(accountEpoch) }
        }
    }

    private suspend fun readConfig(accountEpoch: Int) {
        // The fetch runs outside the mutex so that other calls are not blocked. The epoch captured
        // in start goes with the result to forAccount.
        val outcome = GooglePlayWire.fetchConfig(api)
        gate.withLock {
            session.forAccount(accountEpoch) { commit(outcome) }
        }
    }

    private fun commit(outcome: ConfigOutcome) =
        when (outcome) {
            is ConfigOutcome.Enabled -> answered(GooglePlayConfigState.Enabled(outcome.config))
            ConfigOutcome.Disabled -> answered(GooglePlayConfigState.Disabled)
            is ConfigOutcome.RateLimited -> {
                val server = outcome.retryAfterSeconds?.seconds ?: SHED_FLOOR
                // For example, a 5 s Retry-After becomes 60 s, 900 s becomes 10 min, and a missing
                // value becomes 60 s.
                val wait = server.coerceIn(SHED_FLOOR, SHED_CEILING)
                shedUntil = TimeSource.Monotonic.markNow() + wait
                unanswered(wait)
            }
            ConfigOutcome.Failed -> {
                // Failures one, two, three and four wait 30 s, 2 min, 10 min and 10 min; answered
                // resets the count.
                failures++
                unanswered(RETRY_STEPS[(failures - 1).coerceAtMost(RETRY_STEPS.lastIndex)])
            }
        }

    private fun answered(answer: GooglePlayConfigState) {
        _state.value = answer
        freshUntil = TimeSource.Monotonic.markNow() + ANSWER_TTL
        failures = 0
        retryTimer?.cancel()
        retryTimer = null
    }

    private fun unanswered(wait: Duration) {
        // Once an answer exists, errors neither downgrade the state nor schedule a retry.
        if (_state.value.isAnswer()) return
        _state.value = GooglePlayConfigState.Unavailable
        retryTimer?.cancel()
        retryTimer = session.scope.launch {
            // forced bypasses only the freshness check, so the margin makes the retry land just
            // after any shed window has ended.
            delay(wait + TIMER_MARGIN)
            start(forced = true)
        }
    }

    private companion object {
        val ANSWER_TTL = 10.minutes
        val SHED_FLOOR = 60.seconds
        val SHED_CEILING = 10.minutes
        val RETRY_STEPS = listOf(30.seconds, 2.minutes, 10.minutes)
        val TIMER_MARGIN = 1.seconds
    }
}
