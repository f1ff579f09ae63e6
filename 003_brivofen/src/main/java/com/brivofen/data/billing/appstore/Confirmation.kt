package com.brivofen.data.billing.appstore

import kotlinx.coroutines.Job
import kotlin.time.TimeSource

// A running confirmation: the job doing it and when it was started.
internal class Confirmation(
    val job: Job,
    val startedAt: TimeSource.Monotonic.ValueTimeMark,
)
