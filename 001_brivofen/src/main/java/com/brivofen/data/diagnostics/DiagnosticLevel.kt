package com.brivofen.data.diagnostics

import kotlinx.serialization.Serializable

/**
 * Severity of a diagnostic log entry. Declaration order is least → most
 * severe.
 */
@Serializable
enum class DiagnosticLevel {
    /**
     * Order matters: any code ranking levels by position follows this declaration order.
     */
    DEBUG, INFO, WARNING, ERROR
}
