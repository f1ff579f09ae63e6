/*
 * Immutable snapshot of journal entries and their total byte size; appended and pruned keep
 * lineSizes parallel to entries, one count each.
 */
package com.brivofen.data.diagnostics

data class DiagnosticJournal(
    val entries: List<DiagnosticEntry>,
    val sizeBytes: Long,
    internal val lineSizes: List<Int> = emptyList(),
) {
    val lastEntry: DiagnosticEntry? get() = entries.lastOrNull()

    companion object {
        val EMPTY = DiagnosticJournal(entries = emptyList(), sizeBytes = 0L)
    }
}
