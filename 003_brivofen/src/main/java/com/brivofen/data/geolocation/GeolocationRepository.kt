/*
 * Keeps an observable geolocation state that refresh() updates through one bounded API lookup,
 * with a mutex so refreshes never overlap. Unforced calls within 1.5 seconds of the last one are
 * dropped. During a lookup, isRefreshing is true and current shows Loading, unless earlier Loaded
 * data is kept visible. The lookup ends in Loaded or Failed.
 */
package com.brivofen.data.geolocation

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class GeolocationRepository(private val api: GeolocationApi) {
    private val _current = MutableStateFlow<GeolocationState>(GeolocationState.Unknown)
    val current: StateFlow<GeolocationState> = _current.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val mutex = Mutex()
    private var lastRefreshAt = 0L

    suspend fun refresh(force: Boolean = false, clearStale: Boolean = false) = mutex.withLock {
        val now = nowMs()
        // For example, with a last refresh at 10,000 ms and a call at 11,000 ms, the 1,000 ms gap
        // is under 1,500, so the call returns without changing any state.
        if (!force && now - lastRefreshAt < MIN_INTERVAL_MS) return@withLock
        // Set before the lookup, so a failed lookup still counts toward the throttle.
        lastRefreshAt = now

        val previous = _current.value
        // A background refresh keeps prior Loaded data unless clearStale asks for it to be
        // blanked.
        if (clearStale || previous !is GeolocationState.Loaded) {
            _current.value = GeolocationState.Loading
        }
        _isRefreshing.value = true
        try {
            val info = lookup()
            _current.value = if (info != null) {
                GeolocationState.Loaded(info)
            } else {
                GeolocationState.Failed
            }
        } finally {
            _isRefreshing.value = false
            // Always leave the state out of `Loading`, even if lookup() threw.
            if (_current.value is GeolocationState.Loading) {
                // Reached only when the lookup throws, such as on caller cancellation; this
                // restores the prior state, or Failed if clearStale discarded it.
                _current.value = if (clearStale) GeolocationState.Failed else previous
            }
        }
    }

    private suspend fun lookup(): GeolocationInfo? = try {
        withTimeout(TOTAL_BUDGET_MS) { api.lookup() }
    } catch (t: TimeoutCancellationException) {
        null
    } catch (e: CancellationException) {
        // Cancellation of the caller must propagate; only timeouts are swallowed.
        throw e
    } catch (_: Throwable) {
        // Any other error becomes null, which refresh turns into Failed.
        null
    }

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    companion object {
        // Hard cap on a whole lookup.
        private const val TOTAL_BUDGET_MS = 12_000L
        // Minimum gap between unforced refreshes.
        private const val MIN_INTERVAL_MS = 1_500L
    }
}
