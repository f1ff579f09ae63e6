package com.brivofen.data.whitelist

import kotlin.time.TimeSource

// A quota held as it arrived, with the moment it arrived when one is known.
internal class HeldArrival(
    val quota: WhitelistQuota,
    val at: TimeSource.Monotonic.ValueTimeMark?
)
