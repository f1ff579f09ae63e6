package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Decides which ping display mode is in use. While any drop reason holds the mode is
 * [PingDisplayMode.TCP_FALLBACK], otherwise [PingDisplayMode.REAL]. Reasons: 3+ engine failures
 * within 10 minutes (never cleared), 2+ unprotected rounds in a row (cleared by a protected round
 * or healthy coverage), and sweep coverage under 25% (cleared by healthy coverage).
 */
internal class ModeGovernor(private val timeSource: TimeSource, private val log: (String) -> Unit) {

    private enum class Reason { ENGINE, PROTECT, COVERAGE }

    private val reasons = MutableStateFlow<Set<Reason>>(emptySet())
    private val engineFailures = MutableStateFlow<List<TimeMark>>(emptyList())
    private val protectStreak = MutableStateFlow(0)
    private val lastProtectFailure = MutableStateFlow<TimeMark?>(null)

    private val _mode = MutableStateFlow(PingDisplayMode.REAL)
    val mode: StateFlow<PingDisplayMode> = _mode.asStateFlow()

    /** True once the engine has failed too often; this reason is never cleared. */
    val engineExhausted: Boolean get() = Reason.ENGINE in reasons.value

    /**
     * True when protection is required but was proven off by a failure within the last 10 minutes.
     */
    fun roundsPointless(protectionRequired: Boolean): Boolean {
        val proofCooled = protectionRequired && Reason.PROTECT in reasons.value &&
            lastProtectFailure.value?.let {
                it.elapsedNow() < 600_000L.toDuration(DurationUnit.MILLISECONDS)
            } == true
        return proofCooled
    }

    fun onRound(report: RoundReport) {
        if (report.engineFailure) {
            val window = 600_000L.toDuration(DurationUnit.MILLISECONDS)
            // Marks older than 10 minutes are dropped before the new one is added, so failures at
            // minutes 0, 4 and 9 set ENGINE, while failures at 0, 11 and 12 count only two.
            val recent = engineFailures.updateAndGet { marks ->
                marks.filter { it.elapsedNow() < window } + timeSource.markNow()
            }
            if (recent.size >= 3) {
                change(Reason.ENGINE, why = "${recent.size} engine failures")
            }
        }
        if (report.protectFailed) {
            lastProtectFailure.value = timeSource.markNow()
            val streak = protectStreak.updateAndGet { it + 1 }
            if (streak >= 2) {
                change(Reason.PROTECT, why = "$streak unprotected rounds")
            }
        } else {
            protectStreak.value = 0
            // A round with an engine failure is no evidence of protection, so it resets the streak
            // but keeps PROTECT.
            if (!report.engineFailure && Reason.PROTECT in reasons.value) {
                change(cleared = setOf(Reason.PROTECT), why = "a round ran protected")
            }
        }
    }

    /** Coverage health after a whole sweep. */
    fun onFullSweep(measured: Int, measurable: Int) {
        // No measurable targets gives no verdict and avoids dividing by zero.
        if (measurable == 0) return
        // Integer division truncates: 49 of 200 gives 24% and sets COVERAGE, while 1 of 4 gives
        // 25% and clears it.
        val percent = measured * PERCENT / measurable
        if (percent < 25) {
            change(Reason.COVERAGE, why = "coverage $percent%")
        } else {
            // protectStreak is not reset here, so one more unprotected round after a streak of 2
            // or more raises PROTECT again.
            change(cleared = setOf(Reason.COVERAGE, Reason.PROTECT), why = "coverage $percent%")
        }
    }

    private fun change(set: Reason? = null, cleared: Set<Reason> = emptySet(), why: String) {
        val next = reasons.updateAndGet { current -> (current - cleared) + listOfNotNull(set) }
        val target = if (next.isEmpty()) PingDisplayMode.REAL else PingDisplayMode.TCP_FALLBACK
        // Logs only on a transition. ENGINE is in no cleared set, so once added the mode stays
        // TCP_FALLBACK.
        if (_mode.value != target) log("mode → $target ($why; reasons=$next)")
        _mode.value = target
    }

    private companion object {
        const val PERCENT = 100
    }
}
