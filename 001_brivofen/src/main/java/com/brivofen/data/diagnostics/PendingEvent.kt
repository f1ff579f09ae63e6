/*
 * Holds one diagnostic event's time, level, category, message, fields and optional error.
 */
package com.brivofen.data.diagnostics

class PendingEvent(
    val timeMillis: Long,
    val level: DiagnosticLevel,
    val category: DiagnosticCategory,
    val message: String,
    val fields: Map<String, String>,
    val error: Throwable?,
)
