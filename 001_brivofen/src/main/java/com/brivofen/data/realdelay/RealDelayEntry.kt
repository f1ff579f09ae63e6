package com.brivofen.data.realdelay

import kotlin.time.TimeMark

/**
 * One outcome, with a monotonic mark of when it was recorded.
 */
data class RealDelayEntry(
    val outcome: RealDelayOutcome,
    val at: TimeMark,
    /** Whether the failure was confirmed. */
    val confirmedFailure: Boolean = false,
)
