/*
 * Shared helpers for the trial code: building a blank UI state, deriving a child scope, checking a
 * pending time mark, printing warnings and logging the outcome of a trial start.
 */
package com.brivofen.data.trial

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.time.TimeSource

internal fun emptyState(eligible: Boolean, epoch: Int) =
    TrialUiState(eligible, null, false, false, false, false, false, false, epoch)

/**
 * The new SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
 * scope, but one failing child does not cancel its siblings.
 */
internal fun childScopeOf(parent: CoroutineScope): CoroutineScope =
    CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))

/**
 * True only for a non-null mark still in the future; a null or passed mark gives false.
 */
internal fun TimeSource.Monotonic.ValueTimeMark?.isPending() = this?.hasNotPassedNow() == true

internal fun warn(message: String, error: Throwable) {
    println("W/TrialRepository: $message (${error::class.simpleName})")
}

internal fun journalStart(answer: StartAnswer) {
    // Started becomes STARTED or ALREADY_RUNNING by its created flag, with no reason; Refused and
    // Failed carry their reason's enum name.
    val (outcome, reason) = when (val result = answer.result) {
        is TrialStartResult.Started -> (if (result.created) "STARTED" else "ALREADY_RUNNING") to null
        is TrialStartResult.Refused -> "REFUSED" to result.reason.name
        is TrialStartResult.Failed -> "FAILED" to result.reason.name
    }
    // Only Started is logged at INFO; Refused and Failed are logged at WARNING.
    DiagnosticLog.log(
        if (answer.result is TrialStartResult.Started) DiagnosticLevel.INFO else DiagnosticLevel.WARNING,
        DiagnosticCategory.SUBSCRIPTION,
        "Trial start",
        buildMap {
            put("outcome", outcome)
            // The reason and request keys are left out, not set to null, when absent.
            if (reason != null) put("reason", reason)
            answer.requestId?.let { put("request", it) }
        },
    )
}
