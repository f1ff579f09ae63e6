package com.brivofen.data.diagnostics

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Reads the persisted "verbose logging" flag from the journal file in [storage].
 */
fun rememberedLoggingEnabled(storage: DiagnosticLogStorage): Boolean =
    DiagnosticJournalFile(storage).readEnabled()

/**
 * Appends events to the session journal and the persisted ledger.
 *
 * Each event is sanitized and encoded, added to [journal], and the encoded lines are appended to
 * [target]. The ledger is rewritten in full only when [DiagnosticJournalFile.needsCompaction]
 * says so.
 */
internal fun storeEvents(journal: MutableStateFlow<DiagnosticJournal>, target: DiagnosticJournalFile, events: List<PendingEvent>) {
    val entries = events.map { event ->
        val entry = event.sanitizeEvent()
        val line = encodeEntry(entry)
        // The journal counts each line's UTF-8 byte length plus one, so a 40-byte line adds 41.
        journal.update { it.appended(entry, line.utf8Size() + 1) }
        line
    }
    // One write for the whole batch.
    target.append(entries)

    // Prune the journal and rewrite the ledger when the oldest entry calls for compaction.
    val now = nowMillis()
    // An empty journal passes null as the oldest time.
    if (target.needsCompaction(oldestMillis = journal.value.entries.firstOrNull()?.timeMillis, nowMillis = now)) {
        val kept = journal.value.pruned(now)
        // The pruned journal is stored before the ledger is rewritten, so the file is rebuilt from
        // exactly what the session keeps.
        journal.value = kept
        target.rewrite(kept)
    }
}

/**
 * A user-initiated note on the log ([DiagnosticsLogger.logSupportMessage]), recorded as an
 * INFO event in the SUPPORT category.
 */
internal fun supportEvent(message: String): PendingEvent = PendingEvent(
    timeMillis = nowMillis(),
    level = DiagnosticLevel.INFO,
    category = DiagnosticCategory.SUPPORT,
    event = message,
    fields = emptyMap(),
    message = null,
)

/**
 * Epoch milliseconds, the same scale as entry times and the compaction check.
 */
internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
