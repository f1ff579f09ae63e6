package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Validates and commits one round's outcomes: governor feedback, an epoch gate so a stale
 * round records nothing, divergence tracking, and the queue of Failed items awaiting an
 * in-set confirmation.
 */
internal class SweepRecorder(
    private val env: SweepEnv,
    /** True while this sweep's epoch is still current. */
    private val isCurrent: () -> Boolean,
) {
    private val ok = MutableStateFlow(0)
    private val failures = MutableStateFlow<List<PreparedItem>>(emptyList())

    /** Measured outcomes counted so far; a positive count proves the path for confirmations. */
    val measured: Int get() = ok.value

    /** Failed items accumulated for an in-set confirmation pulse. */
    val queuedFailures: List<PreparedItem> get() = failures.value

    /**
     * Record one round's outcomes. Returns nothing; callers decide pulse control via
     * [measured]/[queuedFailures].
     */
    suspend fun commit(
        batch: List<PreparedItem>,
        report: RoundReport,
        confirmation: Boolean,
        /** Control item of the pulse; only a measured result for it is recorded. */
        control: PreparedItem? = null,
    ) {
        // A stale round returns before touching the governor, the measured count, the failure
        // queue or the cells.
        if (!isCurrent()) {
            env.log("round discarded (epoch moved)")
            return
        }
        env.governor.onRound(report)
        // Counts every Measured outcome in the report, including the control item and keys outside
        // the batch, before the loop runs. This lets a Measured item make a Failed item in the
        // same round count as proven.
        ok.update { it + report.outcomes.values.count { o -> o is RealDelayOutcome.Measured } }
        // Read once per commit, so every item in this round sees the same proven flag.
        val proven = ok.value > 0
        for (prepared in batch) {
            // An item with no outcome in the report records nothing.
            val outcome = report.outcomes[prepared.item.key] ?: continue
            when {
                // This is an identity check, so an equal but different PreparedItem is recorded as
                // a normal item.
                prepared === control -> {
                    // A control item is recorded only when it measured.
                    if (outcome is RealDelayOutcome.Measured) {
                        record(prepared, outcome, confirmation, proven)
                    }
                }
                else -> record(prepared, outcome, confirmation, proven)
            }
        }
        // Publishes once, after all items are recorded.
        env.cells.publish()
    }

    /**
     * Record one xdrive round. A Failed outcome is recorded as a systemic inconclusive and
     * is never queued for confirmation.
     */
    fun commitXdrive(
        batch: List<PreparedItem>,
        report: RoundReport,
    ) {
        if (!isCurrent()) {
            env.log("xdrive round discarded (epoch moved)")
            return
        }
        env.governor.onRound(report)
        for (prepared in batch) {
            when (val outcome = report.outcomes[prepared.item.key] ?: continue) {
                is RealDelayOutcome.Measured -> {
                    env.log(
                        "rd ${prepared.item.key.label()} " +
                            "warm=${outcome.warmMs}ms cold=${outcome.coldMs}ms " +
                            "fallback=${outcome.usedFallback}",
                    )
                    env.tracker.record(prepared.item.key, outcome)
                }
                is RealDelayOutcome.Failed ->
                    env.tracker.record(
                        prepared.item.key,
                        RealDelayOutcome.Inconclusive(InconclusiveReason.SYSTEMIC),
                    )
                is RealDelayOutcome.NonSuccess ->
                    env.tracker.record(prepared.item.key, outcome)
                is RealDelayOutcome.Inconclusive -> when (outcome.reason) {
                    InconclusiveReason.SYSTEMIC ->
                        env.tracker.record(prepared.item.key, outcome)
                    // Here BAD_OUTBOUND only marks the server unavailable. In commit it rejects
                    // the prepared key instead.
                    InconclusiveReason.BAD_OUTBOUND,
                    InconclusiveReason.UNSUPPORTED_TLS,
                    -> env.cells.markUnavailable(prepared.item.key.serverId)
                    else -> Unit
                }
            }
        }
        env.cells.publish()
    }

    /** Records a systemic verdict for every item. */
    fun recordSystemic(items: List<PreparedItem>) {
        if (!isCurrent()) {
            env.log("systemic verdict discarded (epoch moved)")
            return
        }
        for (it in items) {
            env.tracker.record(it.item.key, RealDelayOutcome.Inconclusive(InconclusiveReason.SYSTEMIC))
        }
        env.cells.publish()
    }

    private suspend fun record(
        prepared: PreparedItem,
        outcome: RealDelayOutcome,
        confirmation: Boolean,
        proven: Boolean,
    ) {
        val key = prepared.item.key
        when (outcome) {
            is RealDelayOutcome.Measured -> {
                env.log("rd ${key.label()} warm=${outcome.warmMs}ms cold=${outcome.coldMs}ms fallback=${outcome.usedFallback}")
                env.tracker.record(key, outcome)
            }
            is RealDelayOutcome.Failed -> {
                if (!confirmation) {
                    // The queue is not deduplicated, so an item that fails in two non-confirmation
                    // rounds is queued twice.
                    failures.update { it + prepared }
                } else if (proven) {
                    // Confirmed on a proven path: record the failure itself, not a systemic verdict.
                    env.tracker.record(key, outcome, divergenceOnly = true)
                } else {
                    // With no Measured outcome yet, a confirmed failure is recorded as systemic
                    // rather than as the item's own failure.
                    env.tracker.record(key, RealDelayOutcome.Inconclusive(InconclusiveReason.SYSTEMIC))
                }
            }
            is RealDelayOutcome.NonSuccess -> env.tracker.record(key, outcome)
            is RealDelayOutcome.Inconclusive -> when (outcome.reason) {
                InconclusiveReason.BAD_OUTBOUND -> env.keys.reject(prepared)
                InconclusiveReason.SYSTEMIC -> env.tracker.record(key, outcome)
                InconclusiveReason.UNSUPPORTED_TLS -> env.cells.markUnavailable(key.serverId)
                else -> Unit
            }
        }
    }
}
