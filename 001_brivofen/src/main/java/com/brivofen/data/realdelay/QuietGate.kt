package com.brivofen.data.realdelay

import com.brivofen.vpn.VpnConnectionState
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Decides whether the device is quiet: the connection state has been settled and at rest for 5 s,
 * the [RealDelayInterlock] has seen no entry for 10 s, and the engine is not busy.
 *
 * Entry into a new connection state is noticed by one collector ([track]), which stamps a fresh
 * `since` on every change.
 */
class QuietGate internal constructor(
    private val connectionState: StateFlow<VpnConnectionState>,
    private val engineActivity: EngineActivity,
    private val timeSource: TimeSource,
) {
    /**
     * Stamped at construction, so the initial state's 5 s count starts here, not at the first
     * collect.
     */
    private val settled = MutableStateFlow(Settled(connectionState.value, timeSource.markNow()))

    fun track(scope: CoroutineScope) {
        scope.launch {
            // An equal state keeps the old mark, so a repeated emission never restarts the 5 s
            // count.
            connectionState.collect { state ->
                settled.update { prev -> if (prev.state == state) prev else Settled(state, timeSource.markNow()) }
            }
        }
    }

    /** True only when every condition is met right now. Never blocks. */
    fun isQuiet(): Boolean {
        val s = settled.value
        val live = connectionState.value
        // A live state the collector has not recorded yet counts as unsettled, so it never borrows
        // the previous state's since mark.
        if (live != s.state || !live.isAtRest()) return false
        return s.since.elapsedNow() >= 5_000L.toDuration(DurationUnit.MILLISECONDS) &&
            RealDelayInterlock.millisSinceLastEntry() >= 10_000L &&
            !engineActivity.isBusy()
    }

    /**
     * Suspends until quiet, polling once per second. Once quiet, thaws the [RealDelayInterlock]
     * with the epoch read just before the check.
     */
    suspend fun await() {
        while (true) {
            // Read before isQuiet, so thaw never gets an epoch newer than the one in force before
            // the check.
            val epoch = RealDelayInterlock.epoch.value
            if (isQuiet()) {
                RealDelayInterlock.thaw(epoch)
                return
            }
            delay(1_000L)
        }
    }

    // Only Disconnected, Connected and Error count as at rest; any other state keeps the gate shut.
    private fun VpnConnectionState.isAtRest(): Boolean =
        this is VpnConnectionState.Disconnected ||
            this is VpnConnectionState.Connected ||
            this is VpnConnectionState.Error

    /** The last observed connection state and when it was entered. */
    private class Settled(val state: VpnConnectionState, val since: TimeMark)
}
