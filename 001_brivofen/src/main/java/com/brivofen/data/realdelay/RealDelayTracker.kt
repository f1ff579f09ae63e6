package com.brivofen.data.realdelay

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

/**
 * Process-lifetime record of the last real-traffic round-trip result per
 * [RealDelayKey], plus the **verdict view** of those results.
 *
 * 1. **Steering evidence** ([results] + [record]): repeat measurement is
 *    governed by [isDue]'s freshness window.
 *
 * 2. **The verdict** ([snapshot]): derived from those same results —
 *    Measured → **Verified** (inside the freshness window), Failed recorded
 *    as a **confirmed failure** (the [record] `confirmedFailure` flag) →
 *    **Failed** (inside the failed-verdict window), everything older → no
 *    verdict (**Untested** by absence). The verdict map is keyed by
 *    [RealDelayKey], so a verdict shows on exactly the list the measurement
 *    belongs to. The verdicts pause with [RealDelayInterlock] and resume on
 *    thaw.
 */
class RealDelayTracker(
    scope: CoroutineScope,
    private val networkAvailable: () -> Boolean,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : RealDelayVerdictSource {

    private val _results = MutableStateFlow<Map<RealDelayKey, RealDelayEntry>>(emptyMap())

    /** The last [RealDelayEntry] per [RealDelayKey]. */
    val results: StateFlow<Map<RealDelayKey, RealDelayEntry>> = _results.asStateFlow()

    /** Bumped on every [record], every verdict expiry and every thaw, so
     *  observers re-read [snapshot] whenever it may return a new set. */
    private val _verdictVersion = MutableStateFlow(0L)
    val verdictVersion: StateFlow<Long> = _verdictVersion.asStateFlow()

    /**
     * The verdict view held for one freeze epoch. Only the epoch in force at
     * sampling time may build or read the held set.
     */
    private class FrozenVerdicts(val epoch: Long, val verdicts: RealDelayVerdicts)
    private val frozen = MutableStateFlow<FrozenVerdicts?>(null)

    // Started lazily on the first record: a verdict must stop showing the
    // moment its window lapses, even when nothing records again. The watcher
    // sleeps to the nearest verdict expiry and then bumps [verdictVersion].
    // Each thaw of [RealDelayInterlock] bumps it as well.
    private val expiryWatcher = scope.launch(start = CoroutineStart.LAZY) {
        launch {
            // drop(1) skips the first emission, so starting the watcher is not counted as a thaw.
            // Only later emissions bump the version.
            RealDelayInterlock.thawed.drop(1).collect { _verdictVersion.update { it + 1 } }
        }
        // collectLatest cancels a pending sleep whenever the results map changes, so the next
        // expiry is always recomputed from the newest entries.
        _results.collectLatest { results ->
            var next = nextVerdictExpiry(results.values)
            while (next != null) {
                delay(next)
                _verdictVersion.update { it + 1 }
                // Lapsed entries fall out through the isPositive filter, so the loop ends once no
                // verdict is still pending rather than spinning on zero delays.
                next = nextVerdictExpiry(results.values)
            }
        }
    }

    /**
     * Freshness counts from the measurement start ([RealDelayEntry.at]).
     * Returns false when refused: a non-Measured outcome while no network
     * is available.
     */
    fun record(
        key: RealDelayKey,
        outcome: RealDelayOutcome,
        confirmedFailure: Boolean = false,
    ): Boolean {
        // A Measured outcome is always accepted. Other outcomes are dropped while offline, so an
        // outage cannot record failures.
        if (outcome !is RealDelayOutcome.Measured && !networkAvailable()) return false
        // The time mark is taken here, when record is called, and all windows count from it.
        val entry = RealDelayEntry(outcome, timeSource.markNow(), confirmedFailure)
        // A later record for the same key replaces its entry. update retries on contention, so
        // concurrent records for different keys are all kept.
        _results.update {
            it + (key to entry)
        }
        _verdictVersion.update { it + 1 }
        // start() does nothing on a job that has already started, so only the first record
        // launches the watcher.
        expiryWatcher.start()
        return true
    }

    /**
     * True when [force] is set, there is no last result for [key], or its
     * last result is at least [remeasureAfter] old.
     */
    fun isDue(key: RealDelayKey, force: Boolean): Boolean {
        val last = _results.value[key] ?: return true
        // Example: a Measured entry is due again after 10 minutes but stays Verified until 15,
        // leaving 5 minutes to refresh it before the verdict lapses.
        return force || last.at.elapsedNow() >= remeasureAfter(last.outcome)
    }

    /**
     * True when any of [serverIds] has a Measured entry still inside the
     * freshness window of its measurement start.
     */
    fun hasSteeringSuccess(serverIds: Set<String>): Boolean = _results.value.any { (key, entry) ->
        key.serverId in serverIds &&
            entry.outcome is RealDelayOutcome.Measured &&
            entry.at.elapsedNow() <= 900_000L.milliseconds
    }

    /**
     * The newest entry across all of [serverId]'s keys (not due-filtered)
     * together with its key.
     */
    fun latest(serverId: String): Pair<RealDelayKey, RealDelayEntry>? = _results.value
        .filterKeys { it.serverId == serverId }
        .minByOrNull { it.value.at.elapsedNow() }
        ?.let { (key, entry) -> key to entry }

    /**
     * The verdict view keyed by [RealDelayKey]. While [RealDelayInterlock] is
     * frozen this returns the view held for the current freeze epoch.
     */
    override fun snapshot(): RealDelayVerdicts {
        if (!RealDelayInterlock.isFrozen()) return verdictsNow()
        return frozenSnapshot(RealDelayInterlock.epoch.value)
    }

    /**
     * One captured view per epoch: a held view for another epoch is replaced,
     * and the CAS keeps whichever capture committed first for [epoch].
     */
    private fun frozenSnapshot(epoch: Long): RealDelayVerdicts {
        val current = frozen.value
        // Fast path: the view already held for this epoch is returned without recomputing.
        if (current != null && current.epoch == epoch) return current.verdicts
        val captured = FrozenVerdicts(epoch, verdictsNow())
        // The capture is built outside the lambda because updateAndGet may retry it. Racing
        // callers in one epoch all get whichever view committed first.
        return frozen.updateAndGet { existing ->
            if (existing != null && existing.epoch == epoch) existing else captured
        }.verdicts
    }

    /** The live (unfrozen) verdict computation. Entries with no verdict are
     *  absent from the map entirely ("Untested by absence"). */
    private fun verdictsNow(): RealDelayVerdicts {
        val byKey = _results.value.mapNotNull { (key, entry) ->
            verdictOf(entry)?.let { key to it }
        }.toMap()
        // An empty result map always returns the shared EMPTY instance.
        return if (byKey.isEmpty()) RealDelayVerdicts.EMPTY else RealDelayVerdicts(byKey)
    }

    /**
     * A Measured result is [RealVerdict.VERIFIED] and a confirmed failure is
     * [RealVerdict.FAILED], each only inside its verdict window; anything
     * else carries no verdict.
     */
    private fun verdictOf(entry: RealDelayEntry): RealVerdict? {
        val window = verdictWindow(entry) ?: return null
        // verdictWindow returned non-null, so a non-Measured entry here is always a confirmed
        // Failed.
        val verdict = if (entry.outcome is RealDelayOutcome.Measured) {
            RealVerdict.VERIFIED
        } else {
            RealVerdict.FAILED
        }
        return verdict.takeIf { entry.at.elapsedNow() <= window }
    }

    /**
     * Time until the nearest verdict lapses — null when no entry carries a
     * pending verdict.
     */
    private fun nextVerdictExpiry(entries: Collection<RealDelayEntry>): Duration? =
        entries
            .mapNotNull { entry -> verdictWindow(entry)?.minus(entry.at.elapsedNow()) }
            .filter { it.isPositive() }
            .minOrNull()

    private companion object {
        /** How long a Measured result stays Verified. */
        const val FRESHNESS_WINDOW_MS = 900_000L

        /** How long a confirmed failure stays Failed. */
        const val FAILED_VERDICT_TTL_MS = 600_000L

        /** The verdict window for one entry; null = no verdict can ever
         *  apply (an unconfirmed failure is parked, not shown). */
        fun verdictWindow(entry: RealDelayEntry): Duration? = when {
            entry.outcome is RealDelayOutcome.Measured -> FRESHNESS_WINDOW_MS.milliseconds
            // Both the flag and a Failed outcome are required. The flag on any other outcome
            // yields no verdict.
            entry.confirmedFailure && entry.outcome is RealDelayOutcome.Failed ->
                FAILED_VERDICT_TTL_MS.milliseconds
            else -> null
        }

        /** How stale a result must be before a new measurement is due —
         *  shorter than the verdict window so an approaching expiry gets
         *  refreshed instead of lapsing. Failures retry sooner. */
        fun remeasureAfter(outcome: RealDelayOutcome): Duration = if (outcome is RealDelayOutcome.Measured) {
            10.minutes
        } else {
            5.minutes
        }
    }
}
