package com.brivofen.data.realdelay

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Decides when the next sweep runs: forced re-arms, requested head sweeps, the active full
 * cadence and the passive head/full intervals. [timeSource] supplies the clock.
 */
internal class SweepSchedule(
    private val timeSource: TimeSource,
) {
    private val lastHead = MutableStateFlow<TimeMark?>(null)
    private val lastFull = MutableStateFlow<TimeMark?>(null)
    private val headThisForeground = MutableStateFlow(false)

    /** Forced re-arm latched for the next loop iteration. */
    private val forcedPending = MutableStateFlow(false)

    /** A head sweep was requested. */
    private val headRequested = MutableStateFlow(false)
    private val lastForcedStart = MutableStateFlow<TimeMark?>(null)

    /** A new foreground makes the head sweep due again. */
    fun onForeground() {
        headThisForeground.value = false
    }

    /** Latch a forced re-arm; false when one is already pending (coalesced). */
    fun requestForced(): Boolean = forcedPending.compareAndSet(false, true)

    fun requestHead() {
        headRequested.value = true
    }

    /** What should run next, or how long to wait first. */
    fun next(level: RealDelayDemand): Next {
        // A pending forced re-arm takes precedence over a head request and the demand level. It
        // stays pending until started() sees a forced run.
        if (forcedPending.value) {
            // Forced sweeps keep at least 5 s between starts.
            return dueOrWait(SweepKind.FULL, wait = remaining(lastForcedStart.value, 5_000L), forced = true)
        }
        // A requested head sweep runs at once, ignoring every interval, even under active demand.
        if (headRequested.value) return Next.Run(SweepKind.HEAD, forced = false)
        return if (level == RealDelayDemand.ACTIVE) {
            // Active demand runs full sweeps every 60 s, paced by lastFull alone.
            dueOrWait(SweepKind.FULL, wait = remaining(lastFull.value, 60_000L))
        } else {
            passiveNext()
        }
    }

    /** A run has started: clears the pending flags and starts the forced gap. */
    fun started(run: Next.Run) {
        if (run.forced) {
            forcedPending.value = false
            // The 5 s forced gap is measured from the start, not from completion.
            lastForcedStart.value = timeSource.markNow()
        }
        if (run.kind == SweepKind.HEAD) headRequested.value = false
    }

    fun completed(run: Next.Run) {
        val now = timeSource.markNow()
        // Any completed sweep, full or head, resets the head interval.
        lastHead.value = now
        headThisForeground.value = true
        // A full sweep also resets the full interval.
        if (run.kind == SweepKind.FULL) lastFull.value = now
    }

    private fun passiveNext(): Next {
        // Full every 2 h, head every 30 min once one ran in this foreground.
        val fullWait = remaining(lastFull.value, 7_200_000L)
        // The first head sweep in a foreground is due immediately.
        val headWait = if (headThisForeground.value) remaining(lastHead.value, 1_800_000L) else Duration.ZERO
        return when {
            // A head sweep waits at most until the full sweep is due; an overdue full sweep runs first.
            fullWait.isPositive() -> dueOrWait(SweepKind.HEAD, headWait, cap = fullWait)
            else -> Next.Run(SweepKind.FULL, forced = false)
        }
    }

    private fun remaining(last: TimeMark?, intervalMs: Long): Duration {
        // A sweep kind that never ran has nothing to wait for.
        if (last == null) return Duration.ZERO
        // Example: with a 60 s interval and 45 s elapsed, the wait is 15 s. An overdue mark clamps
        // to zero instead of going negative.
        return (intervalMs.toDuration(DurationUnit.MILLISECONDS) - last.elapsedNow()).coerceAtLeast(Duration.ZERO)
    }

    private fun dueOrWait(
        kind: SweepKind,
        wait: Duration,
        cap: Duration = Duration.INFINITE,
        forced: Boolean = false,
    ): Next = if (wait.isPositive()) Next.Wait(minOf(wait, cap)) else Next.Run(kind, forced)

    sealed interface Next {
        data class Run(val kind: SweepKind, val forced: Boolean) : Next
        data class Wait(val duration: Duration) : Next
    }
}
