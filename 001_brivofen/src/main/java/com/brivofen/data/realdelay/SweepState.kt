package com.brivofen.data.realdelay

/**
 * Sweep progress as shown to the UI: whether a sweep runs, whether it is forced,
 * its progress counters and whether a refresh is queued.
 */
data class SweepState(
    /** a sweep (head or full) is currently running. */
    val running: Boolean,
    /** the running sweep is forced. */
    val forced: Boolean,
    /** progress counter: targets done so far. */
    val done: Int,
    val total: Int,
    /**
     * a refresh is queued (a rebuild is expected).
     */
    val refreshQueued: Boolean = false,
) {
    /**
     * global presentation pulsation: a refresh is queued, OR a forced sweep runs.
     * An unforced running sweep does not light it up.
     */
    val refreshing: Boolean get() = refreshQueued || (running && forced)

    companion object {
        // Idle state: nothing running, counters at zero, no refresh queued, so refreshing is
        // false; total zero means no progress exists yet.
        val IDLE = SweepState(running = false, forced = false, done = 0, total = 0)
    }
}
