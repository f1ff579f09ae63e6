/*
 * Records probe outcomes per RealDelayKey with a timestamp from the injected time source and turns
 * them into time-limited VERIFIED or FAILED verdicts. record stores an entry, bumps verdictVersion
 * and starts a watcher that bumps it again whenever a verdict window closes, so observers re-read
 * snapshot. While RealDelayInterlock is frozen, snapshot returns a verdict set captured once per
 * interlock epoch instead of the live one.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class RealDelayTracker(
    scope: CoroutineScope,
    private val networkAvailable: () -> Boolean,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val probeProtocolAllowed: (ConcreteProtocol) -> Boolean = { true },
) : RealDelayVerdictSource {

    private class FrozenVerdicts(val epoch: Long, val verdicts: RealDelayVerdicts)

    private val _results = MutableStateFlow<Map<RealDelayKey, RealDelayEntry>>(emptyMap())
    val results: StateFlow<Map<RealDelayKey, RealDelayEntry>> = _results.asStateFlow()

    // Bumps whenever the set of current verdicts may change, including when a verdict's
    // window elapses without any `results` change.
    private val _verdictVersion = MutableStateFlow(0L)
    val verdictVersion: StateFlow<Long> = _verdictVersion.asStateFlow()

    // The verdict set shown while frozen: captured once, kept for the whole freeze, and
    // re-captured whenever the epoch moves.
    private val frozen = MutableStateFlow<FrozenVerdicts?>(null)

    // Started on the first recorded result. On every results change it waits for the
    // soonest verdict window to close and bumps the version so expired verdicts drop out.
    private val expiryWatcher = scope.launch(start = CoroutineStart.LAZY) {
        /**
         * Collecting a StateFlow also delivers its current value, so this bumps the version once
         * at start and then on every epoch change.
         */
        launch { RealDelayInterlock.epoch.collect { _verdictVersion.update { c -> c + 1 } } }
        /**
         * collectLatest cancels a pending wait when results change, so the loop always times the
         * newest map; it ends once no window is still open.
         */
        _results.collectLatest { current ->
            while (true) {
                val wait = nextVerdictExpiry(current.values) ?: break
                delay(wait)
                _verdictVersion.update { it + 1 }
            }
        }
    }

    fun record(
        key: RealDelayKey,
        outcome: RealDelayOutcome,
        confirmedFailure: Boolean = false,
    ): Boolean {
        // Without a network a not-measured result says nothing about the server: never store it.
        if (outcome !is RealDelayOutcome.Measured && !networkAvailable()) return false
        val entry = RealDelayEntry(outcome, timeSource.markNow(), confirmedFailure)
        // getAndUpdate returns the old map, so indexing it yields the entry this call replaced, or
        // null on the first record for the key.
        val (previous, current) = _results.getAndUpdate { map ->
            map + (key to entry)
        }[key] to entry
        _verdictVersion.update { it + 1 }
        // Starting an already started lazy Job does nothing, so only the first successful record
        // launches the watcher.
        expiryWatcher.start()
        journalVerdictTransition(key, previous, current)
        return true
    }

    // Returns how many entries were dropped.
    internal fun clear(): Int =
        _results.getAndUpdate { emptyMap() }.size.also { _verdictVersion.update { it + 1 } }

    fun isDue(key: RealDelayKey, force: Boolean): Boolean {
        if (force) return true
        val entry = _results.value[key] ?: return true
        // A Measured entry 11 minutes old is due (10-minute threshold); any other outcome,
        // confirmed or not, is due after 5 minutes.
        return entry.at.elapsedNow() >= remeasureAfter(entry.outcome)
    }

    // Only successes at most 15 minutes old count; failures never make this true.
    fun hasSteeringSuccess(serverIds: Set<String>): Boolean {
        return _results.value.any { (key, entry) ->
            key.serverId in serverIds &&
            entry.outcome is RealDelayOutcome.Measured &&
            entry.at.elapsedNow() <= VERIFIED_TTL
        }
    }

    // The smallest elapsed time picks the most recent entry across all keys of the server.
    fun latest(serverId: String): Pair<RealDelayKey, RealDelayEntry>? =
        _results.value
            .filterKeys { it.serverId == serverId }
            .minByOrNull { (_, entry) -> entry.at.elapsedNow() }
            ?.toPair()

    override fun snapshot(): RealDelayVerdicts =
        if (!RealDelayInterlock.isFrozen) verdictsNow()
        else frozenSnapshot(RealDelayInterlock.epoch.value)

    // Concurrent callers settle on one capture per epoch: updateAndGet keeps whatever is stored
    // for an equal or newer epoch. If a newer epoch is already stored, this call returns its own
    // capture without storing it.
    private fun frozenSnapshot(epoch: Long): RealDelayVerdicts {
        val held = frozen.value
        if (held != null && held.epoch == epoch) return held.verdicts
        val captured = FrozenVerdicts(epoch, verdictsNow())
        val winner = frozen.updateAndGet { current ->
            if (current != null && current.epoch >= epoch) current else captured
        }!!
        return if (winner.epoch == epoch) winner.verdicts else captured.verdicts
    }

    private fun verdictsNow(): RealDelayVerdicts {
        // Entries without a window, or past it, produce no verdict and are left out of the map.
        val byKey = _results.value.mapNotNull { (key, entry) -> verdictOf(entry)?.let { key to it } }.toMap()
        return if (byKey.isEmpty()) RealDelayVerdicts.EMPTY
        else RealDelayVerdicts(
            byKey = byKey,
            probeProtocolAllowed = probeProtocolAllowed,
        )
    }

    private fun verdictOf(entry: RealDelayEntry): RealVerdict? {
        val window = verdictWindow(entry) ?: return null
        val verdict = when (entry.outcome) {
            is RealDelayOutcome.Measured -> RealVerdict.VERIFIED
            else -> RealVerdict.FAILED
        }
        // A confirmed failure 9 minutes old yields FAILED; at 11 minutes it yields null because
        // its 10-minute window has closed.
        return verdict.takeIf { entry.at.elapsedNow() <= window }
    }

    // Time left until the soonest still-open verdict window closes, or null if none is open.
    private fun nextVerdictExpiry(entries: Collection<RealDelayEntry>): Duration? =
        entries.mapNotNull { entry ->
            verdictWindow(entry)?.minus(entry.at.elapsedNow())
        }.filter { it.isPositive() }.minOrNull()

    private companion object {
        // Successful measurements stay valid for 15 minutes and are re-measured after 10;
        // confirmed failures stay valid for 10 minutes and are retried after 5.
        val VERIFIED_REMEASURE: Duration = 10.minutes
        val VERIFIED_TTL: Duration = 15.minutes
        val FAILED_VERDICT_TTL: Duration = 10.minutes
        val FAILED_REMEASURE: Duration = 5.minutes

        // Unconfirmed failures and any other outcome get no window, so they never produce a
        // verdict or wake the expiry watcher.
        fun verdictWindow(entry: RealDelayEntry): Duration? =
            when {
                entry.outcome is RealDelayOutcome.Measured -> VERIFIED_TTL
                entry.confirmedFailure && entry.outcome is RealDelayOutcome.Failed ->
                    FAILED_VERDICT_TTL
                else -> null
            }

        fun remeasureAfter(outcome: RealDelayOutcome): Duration = when (outcome) {
            is RealDelayOutcome.Measured -> VERIFIED_REMEASURE
            else -> FAILED_REMEASURE
        }
    }
}
