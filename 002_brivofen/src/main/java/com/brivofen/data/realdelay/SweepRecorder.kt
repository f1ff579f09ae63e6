package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * @property env the engine's stores, governor and tracker
 * @property isCurrent whether this recorder's epoch is still current; when it
 *   answers false, rounds are discarded
 */
internal class SweepRecorder(private val env: SweepEnv, private val isCurrent: () -> Boolean) {

    private val ok = MutableStateFlow(0)
    private val failures = MutableStateFlow<List<PreparedItem>>(emptyList())
    private val held = MutableStateFlow<List<HeldFailure>>(emptyList())

    val measured: Int get() = ok.value
    val queuedFailures: List<PreparedItem> get() = failures.value
    val heldTargets: List<SweepTarget> get() = held.value.map { it.prepared.target }

    /**
     * The epoch check and every store write happen under the commit lock.
     *
     * First-attempt failures wait for the retest, and confirm failures with a
     * later leg are held back until [releaseHeld].
     *
     * @param control an item whose outcome is recorded only when measured and
     *   which never joins the retest queue
     * @return the items of this batch that still owe a retest
     */
    suspend fun commit(
        batch: List<PreparedItem>,
        report: RoundReport,
        role: RoundRole,
        control: PreparedItem? = null,
    ): List<PreparedItem> = env.commitLock.withLock {
        // The epoch is checked under the commit lock, so a discarded round touches no store,
        // counter or queue. The caller gets an empty list and retests nothing.
        if (!isCurrent()) {
            env.log("round discarded (epoch moved)")
            return emptyList()
        }
        env.governor.onRound(report)
        // This counts every measured outcome in the report, the control included, even keys that
        // are not in this batch.
        ok.update { it + report.outcomes.values.count { o -> o is RealDelayOutcome.Measured } }
        val destination = ArrayList<PreparedItem>()
        for (prepared in batch) {
            // A batch item without an outcome is neither recorded nor queued.
            val outcome = report.outcomes[prepared.item.key] ?: continue
            if (prepared === control) {
                // Only a measured control outcome is recorded; it is never queued.
                if (outcome is RealDelayOutcome.Measured) record(prepared, outcome, role)
                continue
            }
            if (record(prepared, outcome, role)) destination += prepared
        }
        // Only a FIRST round appends to queuedFailures. Other first-attempt roles still return
        // their retest items to the caller.
        if (role == RoundRole.FIRST) failures.update { it + destination }
        // This publishes once per commit, even when nothing was recorded.
        env.cells.publish()
        destination
    }

    /**
     * Releases the failures held for the tail-spare confirmation and records
     * them, unless the epoch moved.
     */
    suspend fun releaseHeld() {
        // The swap empties held before the lock is taken, so the pending failures leave held even
        // when the epoch moved and they are then dropped. A failure held after this swap waits for
        // the next release.
        val pending = held.getAndUpdate { emptyList() }
        if (pending.isEmpty()) return
        env.commitLock.withLock {
            if (!isCurrent()) {
                env.log("held failures discarded (epoch moved)")
                return
            }
            for (failure in pending) {
                env.tracker.record(failure.prepared.item.key, failure.outcome, confirmedFailure = true)
            }
            env.cells.publish()
        }
    }

    /** Applies one xdrive round under the commit lock and publishes. */
    suspend fun commitXdrive(
        batch: List<PreparedItem>,
        report: RoundReport,
        confirmation: Boolean = false,
    ): Unit = env.commitLock.withLock {
        if (!isCurrent()) {
            env.log("xdrive round discarded (epoch moved)")
            return
        }
        env.governor.onRound(report)
        for (prepared in batch) {
            recordXdrive(prepared.item.key, report.outcomes[prepared.item.key], confirmation)
        }
        env.cells.publish()
    }

    /*
     * Cross-drive rows record a failure only for a confirmation round;
     * bad-outbound and unsupported-TLS outcomes mark the server unavailable.
     */
    private fun recordXdrive(key: RealDelayKey, outcome: RealDelayOutcome?, confirmation: Boolean) {
        when (outcome) {
            is RealDelayOutcome.Measured -> {
                env.log(
                    "rd ${key.label()} warm=${outcome.warmMs}ms " +
                        "cold=${outcome.coldMs}ms fallback=${outcome.usedFallback}",
                )
                env.tracker.record(key, outcome)
            }
            is RealDelayOutcome.Failed ->
                if (confirmation) env.tracker.record(key, outcome, confirmedFailure = true)
            is RealDelayOutcome.NonSuccess -> env.tracker.record(key, outcome)
            is RealDelayOutcome.Inconclusive -> when (outcome.reason) {
                InconclusiveReason.SYSTEMIC -> env.tracker.record(key, outcome)
                // Here a bad outbound marks the server unavailable, whereas record rejects the
                // prepared key instead.
                InconclusiveReason.BAD_OUTBOUND, InconclusiveReason.UNSUPPORTED_TLS ->
                    env.cells.markUnavailable(key.serverId)
                else -> Unit
            }
            // A key with no outcome in the report is left untouched.
            null -> Unit
        }
    }

    /**
     * @return whether a first-attempt failure should join the retest queue
     */
    private suspend fun record(
        prepared: PreparedItem,
        outcome: RealDelayOutcome,
        role: RoundRole,
    ): Boolean {
        val key = prepared.item.key
        when (outcome) {
            is RealDelayOutcome.Measured -> {
                env.log(
                    "rd ${key.label()} warm=${outcome.warmMs}ms " +
                        "cold=${outcome.coldMs}ms fallback=${outcome.usedFallback}",
                )
                env.tracker.record(key, outcome)
                return false
            }
            is RealDelayOutcome.Failed -> {
                // A first-attempt failure is not recorded yet. It is only returned so that it can
                // be retested.
                if (role.isFirstAttempt) return true
                if (role == RoundRole.CONFIRM && prepared.target.hasLegAfter(key.protocol)) {
                    // A confirm failure with a later leg waits in held for releaseHeld.
                    held.update { it + HeldFailure(prepared, outcome) }
                    return false
                }
                // A confirm failure with no later leg, or a failure from any other role, is
                // recorded at once as held.
                env.tracker.record(key, outcome, confirmedFailure = true)
                return false
            }
            is RealDelayOutcome.NonSuccess -> {
                env.tracker.record(key, outcome)
                return false
            }
            is RealDelayOutcome.Inconclusive -> when (outcome.reason) {
                InconclusiveReason.SYSTEMIC -> env.tracker.record(key, outcome)
                InconclusiveReason.BAD_OUTBOUND -> env.keys.reject(prepared)
                InconclusiveReason.UNSUPPORTED_TLS -> env.cells.markUnavailable(key.serverId)
                else -> Unit
            }.let { return false }
        }
    }

    /** A confirm-round failure awaiting [releaseHeld]. */
    private class HeldFailure(val prepared: PreparedItem, val outcome: RealDelayOutcome.Failed)
}
