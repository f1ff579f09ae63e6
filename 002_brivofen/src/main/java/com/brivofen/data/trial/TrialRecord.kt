package com.brivofen.data.trial

import kotlin.time.Instant

/** Historia próby użytkownika. */
data class TrialRecord(
    val status: TrialStatus,
    val startedAt: Instant,
    val endsAt: Instant,
    val convertedAt: Instant?,
)
