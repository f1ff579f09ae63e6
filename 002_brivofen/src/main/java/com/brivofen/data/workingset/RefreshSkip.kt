package com.brivofen.data.workingset

import com.brivofen.data.diagnostics.DiagnosticLevel

/**
 * Why a refresh was skipped: the [wire] is the diagnostic outcome, the
 * [level] its log level.
 */
enum class RefreshSkip(val wire: String, val level: DiagnosticLevel) {
    SHEDDING("shedding", DiagnosticLevel.INFO),

    /**
     * Logs at DEBUG, below the INFO level of the other skips.
     */
    NOT_NEEDED("not_needed", DiagnosticLevel.DEBUG),

    BACKOFF("backoff", DiagnosticLevel.INFO),
}
