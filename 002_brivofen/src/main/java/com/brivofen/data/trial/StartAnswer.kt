package com.brivofen.data.trial

/** A settled start answer, or a failure tagged with when a retry may be worthwhile. */
internal data class StartAnswer(
    val result: TrialStartResult,
    val retryAfterSeconds: Long? = null,
    val requestId: String? = null,
)
