/*
 * Logs a change in one server leg's real-delay verdict. A newly confirmed failure becomes a
 * warning, a newly measured result becomes a log entry, and other changes log nothing.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog

/** Journals real-delay verdict flips to the diagnostics log. */
fun journalVerdictTransition(
    key: RealDelayKey,
    previous: RealDelayEntry?,
    entry: RealDelayEntry,
) {
    val context = linkedMapOf(
        "server" to key.serverId,
        "leg" to key.protocol.toPinValue(),
        "was" to verdictLabel(previous),
    )
    // Only the transition into a confirmed failure logs, so a repeated failed verdict stays
    // silent; an unconfirmed failure is not Measured, so it also logs nothing.
    if (isConfirmedFailure(entry) && !isConfirmedFailure(previous)) {
        context["failure"] = (entry.outcome as? RealDelayOutcome.Failed)?.kind?.name ?: "?"
        DiagnosticLog.warning(DiagnosticCategory.SERVER, "Real-delay leg failed", context)
    } else if (entry.outcome is RealDelayOutcome.Measured && previous?.outcome !is RealDelayOutcome.Measured) {
        // Recovery from a confirmed failure logs at INFO, while a first measurement logs at DEBUG.
        val level = if (isConfirmedFailure(previous)) DiagnosticLevel.INFO else DiagnosticLevel.DEBUG
        DiagnosticLog.log(level, DiagnosticCategory.SERVER, "Real-delay leg verified", context)
    }
}

/**
 * An unconfirmed failure falls through to unknown.
 */
private fun verdictLabel(entry: RealDelayEntry?): String = when {
    entry == null -> "none"
    entry.outcome is RealDelayOutcome.Measured -> "verified"
    isConfirmedFailure(entry) -> "failed"
    else -> "unknown"
}

// A failed verdict counts only once it is marked as confirmed.
private fun isConfirmedFailure(entry: RealDelayEntry?): Boolean =
    entry != null && entry.confirmedFailure && entry.outcome is RealDelayOutcome.Failed
