package com.brivofen.data.geolocation

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves the exit (public) IP location through a ranked list of
 * [IpLookupProvider]s.
 *
 * Two jobs beyond simple fallback:
 *
 * 1. **Rate-limit tracking** — a provider that was throttled / failed recently
 *    is skipped until its cooldown elapses, so refreshes don't hammer a dead
 *    provider.
 * 2. **Fast-first rendering** — the location is published the moment a fast
 *    provider answers. A second enrichment pass then runs and is only merged
 *    if it resolved the *same* IP; the card then refines in place without ever
 *    showing another IP's data.
 *
 * [refresh] is serialized by a mutex and rate-limited by an internal floor
 * interval.
 */
class GeolocationRepository(
    private val api: GeolocationApi,
) {
    private val _current = MutableStateFlow<GeolocationState>(GeolocationState.Unknown)
    val current: StateFlow<GeolocationState> = _current.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * cooldowns and enrichmentCache are plain maps. They are touched only from refresh, under this
     * lock.
     */
    private val mutex = Mutex()
    private var lastRefreshAt = 0L

    /** providerId → epoch millis after which the provider may be retried. */
    private val cooldowns = mutableMapOf<String, Long>()

    /**
     * Best enrichment pass seen per exit IP, so a fast-path repaint can reuse
     * data that was already fetched instead of blanking until the slower pass
     * lands again.
     */
    private val enrichmentCache = mutableMapOf<String, GeolocationInfo>()

    /**
     * Resolves the current exit location. Calls are serialized; non-forced
     * calls within the minimum interval return immediately.
     *
     * @param force bypass the rate-limit interval.
     * @param clearStale reset [current] to Loading even when a prior value
     *   exists, so a stale location is never shown while resolving.
     */
    suspend fun refresh(force: Boolean = false, clearStale: Boolean = false) {
        mutex.withLock {
            val now = nowMs()
            // Returning from inside withLock still releases the mutex. For example, a non-forced
            // call 1,000 ms after the last start is dropped, because 1,000 is less than 1,500.
            if (!force && now - lastRefreshAt < MIN_INTERVAL_MS) return
            // This is stamped before resolving, so the interval counts from the start of the
            // previous attempt, even one that failed.
            lastRefreshAt = now

            val previous = _current.value
            // A previous Loaded value stays visible during the refresh unless clearStale asks
            // otherwise.
            if (clearStale || previous !is GeolocationState.Loaded) {
                _current.value = GeolocationState.Loading
            }
            _isRefreshing.value = true
            try {
                resolve(deadline = now + TOTAL_BUDGET_MS)
            } finally {
                _isRefreshing.value = false
                // Loading survives only if resolve threw, for example on cancellation, because
                // resolve otherwise always sets Loaded or Failed. The card then reverts instead of
                // spinning forever.
                if (_current.value is GeolocationState.Loading) {
                    _current.value =
                        if (clearStale) GeolocationState.Failed else previous
                }
            }
        }
    }

    private suspend fun resolve(deadline: Long) {
        // Pass 1 — first fast answer wins the UI.
        val fast = walk(FAST_PROVIDERS, FAST_PROVIDER_TIMEOUT_MS, deadline)
        if (fast != null) {
            _current.value = GeolocationState.Loaded(fast)
            // Reuse cached enrichment when it matches this IP — no extra fetch.
            enrichmentCache[fast.ip]?.let {
                _current.value = GeolocationState.Loaded(it)
                // A cache hit skips the enrichment pass entirely.
                return
            }
        }

        // Pass 2 — enrichment answers. Merged only when it agrees on the IP,
        // so the card refines in place. If no fast answer landed, it also
        // paints the initial card.
        val enriched = walk(ENRICH_PROVIDERS, ENRICH_PROVIDER_TIMEOUT_MS, deadline)
        when {
            // Fast answer present and enrichment failed: the fast card stays as painted.
            enriched == null -> if (fast == null) {
                _current.value = GeolocationState.Failed
            }

            // When the IPs disagree, the enriched result is neither shown nor cached.
            fast == null || enriched.ip == fast.ip -> {
                enrichmentCache[enriched.ip] = enriched
                _current.value = GeolocationState.Loaded(enriched)
            }
            // Providers disagree on the exit IP → keep the fast answer.
        }
    }

    /**
     * Tries [providers] in order (cooldown-skipped entries dropped; cooled
     * providers are still used as a last resort when nothing else is left),
     * returning the first success. The walk stops once [deadline] is near so
     * one slow provider can't starve the next pass.
     */
    private suspend fun walk(
        providers: List<IpLookupProvider>,
        timeoutMs: Long,
        deadline: Long,
    ): GeolocationInfo? {
        val nowMs = nowMs()
        // A missing entry means the provider never failed. If every provider is cooling down, all
        // of them are tried rather than none.
        val available = providers.filter { (cooldowns[it.id] ?: 0L) <= nowMs }
            .ifEmpty { providers }
        for (provider in available) {
            val remaining = deadline - nowMs()
            if (remaining < MIN_ATTEMPT_BUDGET_MS) break
            // A later provider gets only what is left of the budget. If the fast pass used 9,000
            // of 12,000 ms, an enrichment attempt gets 3,000 ms instead of 4,000. Under 1,000 ms
            // left, the walk stops.
            val info = attempt(provider, timeoutMs.coerceAtMost(remaining))
            if (info != null) return info
        }
        return null
    }

    /**
     * One provider attempt → cooldown bookkeeping → the found location, or
     * null (throttled or unusable).
     */
    private suspend fun attempt(provider: IpLookupProvider, timeoutMs: Long): GeolocationInfo? {
        val outcome = runCatching {
            withTimeout(timeoutMs) { api.fetch(provider) }
        }.onFailure {
            // Propagate real cancellation; a timeout just counts as unusable.
            if (it is CancellationException && it !is TimeoutCancellationException) throw it
        }.getOrElse { FetchOutcome.Unusable }
        return when (outcome) {
            is FetchOutcome.Success -> {
                // Success clears any cooldown, so the provider is tried again in its ranked
                // position.
                cooldowns.remove(provider.id)
                outcome.info
            }

            FetchOutcome.Throttled -> {
                cooldowns[provider.id] = nowMs() + THROTTLE_COOLDOWN_MS
                null
            }

            FetchOutcome.Unusable -> {
                cooldowns[provider.id] = nowMs() + ERROR_COOLDOWN_MS
                null
            }
        }
    }

    private fun nowMs(): Long =
        Clock.System.now().toEpochMilliseconds()

    companion object {
        /** Per-provider timeout in the fast pass — first answer wins. */
        private const val FAST_PROVIDER_TIMEOUT_MS = 3_000L

        /** Per-provider timeout in the enrichment pass. */
        private const val ENRICH_PROVIDER_TIMEOUT_MS = 4_000L

        /** Whole-resolve wall-clock budget; a stalled pass can't block forever. */
        private const val TOTAL_BUDGET_MS = 12_000L

        /** Don't start an attempt with less than this left on the budget. */
        private const val MIN_ATTEMPT_BUDGET_MS = 1_000L

        /** Minimum spacing between non-forced refreshes. */
        private const val MIN_INTERVAL_MS = 1_500L

        /** Backoff for a provider that reported throttling. */
        private const val THROTTLE_COOLDOWN_MS = 300_000L

        /** Backoff for a provider that failed or returned unusable data. */
        private const val ERROR_COOLDOWN_MS = 60_000L
    }
}
