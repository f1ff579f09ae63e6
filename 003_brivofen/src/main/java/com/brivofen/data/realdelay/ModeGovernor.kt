/*
 * Tracks why real-delay ping is currently unusable and derives the display mode from that. Each
 * event method (route loss, round reports, full sweeps, reset) records its evidence in private
 * state flows, then calls change to add or clear a Reason. change recomputes mode as REAL only
 * when the reason set is empty. ENGINE is cleared only by reset, while PROTECT and COVERAGE can
 * also be cleared by later good rounds or sweeps.
 */
package com.brivofen.data.realdelay

import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * Decides whether ping measures real delay or falls back to TCP.
 *
 * Every failure learned anywhere adds a [Reason]: an engine that keeps failing, a
 * protected route that cannot be found, repeated unprotected rounds, a near-empty
 * sweep. Measured mode holds only while no reason is set.
 */
class ModeGovernor(
    private val timeSource: TimeSource,
    private val log: (String) -> Unit,
) {
    /**
     * Each reason is set independently; having any one of them is enough for TCP fallback.
     */
    private enum class Reason { ENGINE, PROTECT, COVERAGE }

    private val reasons = MutableStateFlow<Set<Reason>>(emptySet())

    // Times of recent engine failures.
    private val engineFailures = MutableStateFlow<List<TimeMark>>(emptyList())

    /**
     * Consecutive rounds that ran unprotected; any round with protectFailed false resets it to
     * zero.
     */
    private val protectStreak = MutableStateFlow(0)
    private val lastProtectFailure = MutableStateFlow<TimeMark?>(null)

    /**
     * Starts in REAL because the reason set starts empty.
     */
    private val _mode = MutableStateFlow(PingDisplayMode.REAL)
    val mode: StateFlow<PingDisplayMode> = _mode.asStateFlow()

    /** True once repeated engine failures forced the fallback. */
    val engineExhausted: Boolean get() = Reason.ENGINE in reasons.value

    /** Rounds that need protection are pointless while PROTECT is set and the last
     *  protection failure happened within the last ten minutes. */
    fun roundsPointless(protectionRequired: Boolean): Boolean =
        protectionRequired && Reason.PROTECT in reasons.value &&
            lastProtectFailure.value?.let {
                // Ten-minute window: a PROTECT reason older than this no longer makes rounds
                // pointless, even though the reason itself stays set.
                it.elapsedNow() < 600_000L.toDuration(DurationUnit.MILLISECONDS)
            } == true

    /**
     * The probe's route to a protected target stopped resolving. Protection is marked
     * as lost immediately rather than after two unprotected rounds.
     */
    fun onRouteUnavailable() {
        lastProtectFailure.value = timeSource.markNow()
        // The first argument is the reason to add. The streak counter is left as is, so the next
        // protected round still clears PROTECT.
        change(Reason.PROTECT, why = "probe route unavailable")
    }

    fun onRound(report: RoundReport) {
        if (report.engineFailure) {
            val cutoff = 600_000L.toDuration(DurationUnit.MILLISECONDS)
            // Sliding window: marks older than ten minutes are dropped before the new one is
            // appended. Failures at minutes 0, 4 and 9 give three recent marks and set ENGINE; a
            // failure at minute 11 would first drop the minute-0 mark.
            val recent = engineFailures.updateAndGet { marks ->
                marks.filter { it.elapsedNow() < cutoff } + timeSource.markNow()
            }
            if (recent.size >= ENGINE_FAILURES_TO_GIVE_UP) {
                change(add = Reason.ENGINE, why = "${recent.size} engine failures")
            }
        }

        if (report.protectFailed) {
            lastProtectFailure.value = timeSource.markNow()
            // With the threshold of 2, the first unprotected round only records the time, and the
            // second in a row sets PROTECT.
            val n = protectStreak.updateAndGet { it + 1 }
            if (n >= PROTECT_FAILURES_TO_FALL_BACK) {
                change(add = Reason.PROTECT, why = "$n unprotected rounds")
            }
        } else {
            protectStreak.value = 0
            // A round that ran protected clears the protection reason; otherwise the
            // failure would stay sticky for the whole session.
            if (!report.engineFailure && Reason.PROTECT in reasons.value) {
                // A round that also had an engine failure proves nothing about protection, so it
                // does not clear PROTECT.
                change(clear = setOf(Reason.PROTECT), why = "a round ran protected")
            }
        }
    }

    /**
     * A sweep below 25% coverage adds COVERAGE; any better sweep clears COVERAGE and
     * PROTECT. A sweep with nothing measurable changes nothing.
     */
    fun onFullSweep(measured: Int, measurable: Int) {
        if (measurable == 0) return
        // Integer division rounds down: 3 of 13 gives 300/13 = 23 and adds COVERAGE, while 1 of 4
        // gives exactly 25 and clears.
        val coverage = PERCENT * measured / measurable
        if (coverage < 25) {
            change(add = Reason.COVERAGE, why = "coverage $coverage%")
        } else {
            change(clear = setOf(Reason.COVERAGE, Reason.PROTECT), why = "coverage $coverage%")
        }
    }

    /**
     * Clears every failure-derived reason and starts from a clean slate. Returns the
     * number of reasons cleared, for logging.
     */
    fun reset(): Int {
        engineFailures.value = emptyList()
        protectStreak.value = 0
        lastProtectFailure.value = null
        // Counted before the clear, so the return value reflects the reasons that were set.
        val cleared = reasons.value.size
        change(clear = Reason.entries.toSet(), why = "node state reset")
        return cleared
    }

    /**
     * The network changed: route and coverage evidence from the old network no longer holds, so
     * PROTECT and COVERAGE are cleared; ENGINE stays until [reset].
     */
    fun onNetworkEvent() {
        protectStreak.value = 0
        lastProtectFailure.value = null
        change(clear = setOf(Reason.PROTECT, Reason.COVERAGE), why = "network changed")
    }

    /** A login or protocol switch: starts from a clean slate, as [reset] does. */
    fun onReset() {
        reset()
    }

    private fun change(add: Reason? = null, clear: Set<Reason> = emptySet(), why: String) {
        // Removal happens before the addition, so a reason passed as both add and clear ends up
        // set.
        val next = reasons.updateAndGet { (it - clear) + listOfNotNull(add) }
        val mode = if (next.isEmpty()) PingDisplayMode.REAL else PingDisplayMode.TCP_FALLBACK
        // Logs only on an actual mode transition; reason changes that keep the same mode stay
        // silent.
        if (_mode.value != mode) log("mode → $mode ($why; reasons=$next)")
        _mode.value = mode
    }

    private companion object {
        const val PROTECT_FAILURES_TO_FALL_BACK = 2
        const val ENGINE_FAILURES_TO_GIVE_UP = 3
        const val PERCENT = 100
    }
}
