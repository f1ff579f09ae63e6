/*
 * Helpers for the trial repository: a blank UI state, warnings under a fixed tag, and a diagnostic
 * log of trial start outcomes. journalStart turns each start result into an outcome label, with an
 * optional reason and request id.
 */
package com.brivofen.data.trial

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.util.logWarning

/**
 * Every flag is false and the second field is null; only the allowance and the session number are
 * passed through.
 */
internal fun emptyState(allowed: Boolean, session: Int): TrialUiState =
    TrialUiState(allowed, null, false, false, false, false, false, false, session)

internal fun warn(message: String, cause: Throwable?) {
    logWarning("TrialRepository", message, cause)
}

// Outcome only; a state or time is never recorded here.
private fun journalStart(answer: StartAnswer) {
    // For example, Started with created false gives ALREADY_RUNNING and no reason key, while
    // Refused gives REFUSED with the name of its reason enum.
    val (outcome, reason) = when (val result = answer.result) {
        is TrialStartResult.Started ->
            (if (result.created) "STARTED" else "ALREADY_RUNNING") to null

        is TrialStartResult.Refused -> "REFUSED" to result.reason.name
        is TrialStartResult.Failed -> "FAILED" to result.reason.name
    }
    DiagnosticLog.log(
        // Anything but a start is logged as a warning.
        if (answer.result is TrialStartResult.Started) DiagnosticLevel.INFO else DiagnosticLevel.WARNING,
        DiagnosticCategory.SUBSCRIPTION,
        "Trial start",
        buildMap {
            put("outcome", outcome)
            if (reason != null) put("reason", reason)
            answer.requestId?.let { put("request", it) }
        },
    )
}
