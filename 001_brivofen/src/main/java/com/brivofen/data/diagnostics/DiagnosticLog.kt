package com.brivofen.data.diagnostics

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Sanitizes and encodes [events], adds each to the in-memory [journal] (with
 * its encoded size plus the line break), appends the lines to [target], and
 * prunes both journal and file when [target] asks for compaction.
 */
internal fun storeEvents(
    journal: MutableStateFlow<DiagnosticJournal>,
    target: DiagnosticJournalFile,
    events: List<PendingEvent>,
) {
    val lines = events.map { event ->
        val entry = sanitizeEvent(event)
        val line = encodeEntry(entry)
        // One is added for the line break after each line, so a 40-byte encoded line counts as 41
        // bytes.
        journal.update { it.appended(entry, utf8Size(line) + 1) }
        line
    }
    // Every entry reaches the journal before the file append runs.
    target.append(lines)
    if (target.needsCompaction()) {
        val pruned = journal.value.pruned(nowMillis())
        // The pruned journal replaces the old one, and the file is rewritten from that same value.
        journal.value = pruned
        target.rewrite(pruned)
    }
}

/** Builds one `SUPPORT` entry from a [message]. */
internal fun supportEvent(message: String) = PendingEvent(
    timestampMillis = nowMillis(),
    level = DiagnosticLevel.INFO,
    category = DiagnosticCategory.SUPPORT,
    message = message,
    fields = emptyMap(),
    null,
)

internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
