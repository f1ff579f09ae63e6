package com.brivofen.data.diagnostics

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
        journal.update { it.appended(entry, line.utf8Size() + 1) }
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
    timeMillis = nowMillis(),
    level = DiagnosticLevel.INFO,
    category = DiagnosticCategory.SUPPORT,
    message = message,
    fields = emptyMap(),
    error = null,
)

internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * Process-wide diagnostics journal. Any component records structured events with [log]; the
 * journal is kept as one capped JSON-lines file in app-private storage, observable as a
 * [StateFlow], and exportable as a share-ready file.
 *
 * ### Concurrency
 *
 * Callers of [log] must never block, so [log] is a non-blocking `trySend` into a bounded
 * channel that drops its oldest events on overflow. A single worker coroutine, started by
 * [install], drains that channel.
 *
 * The worker's writes, [setEnabled], [clear] and [writeExport] all serialize on one lock, so
 * the `journal.jsonl` file is never touched by concurrent writers.
 */
object DiagnosticLog {

    const val JOURNAL_FILE = "journal.jsonl"
    const val EXPORT_PREFIX = "VaultVPN-diagnostics-"
    const val MAX_ENTRIES = 3000
    /**
     * 1_048_576 bytes is 1024 × 1024.
     */
    const val MAX_BYTES = 1_048_576L

    /** How long journal entries are kept. */
    val RETENTION: Duration = 7.toDuration(DurationUnit.DAYS)

    /** Off until [install] restores the persisted flag or [setEnabled] changes it. */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** True once [install] has restored the persisted on/off flag and loaded the journal. */
    private val _installed = MutableStateFlow(false)
    val installed: StateFlow<Boolean> = _installed.asStateFlow()

    /** The live, capped, time-bounded journal (empty until [install] loads it). */
    private val _journal = MutableStateFlow(DiagnosticJournal.EMPTY)
    val journal: StateFlow<DiagnosticJournal> = _journal.asStateFlow()

    /** The store handle, set by [install]. */
    @Volatile
    private var file: DiagnosticJournalFile? = null

    /** Best-effort inbox between the non-blocking [log] call sites and the worker. */
    private val inbox = Channel<PendingEvent>(INBOX_CAPACITY, BufferOverflow.DROP_OLDEST)
    /**
     * At most 512 events wait for the worker; a burst beyond that loses its oldest events.
     */
    private const val INBOX_CAPACITY = 512
    private const val MAX_BATCH = 128

    /**
     * Restore the persisted on/off flag and load the journal, then run the single worker that
     * drains the inbox. Does nothing if a store is already installed.
     */
    fun install(storage: DiagnosticLogStorage, scope: CoroutineScope) {
        if (file != null) return
        val journalFile = DiagnosticJournalFile(storage)
        // Set before the load runs, so recordCrash and setEnabled can reach the store while the
        // journal is still loading.
        file = journalFile
        scope.launch(Dispatchers.IO) {
            ioLock.withLock {
                _enabled.value = journalFile.readEnabled()
                // Merge with anything already in memory.
                _journal.value = journalFile.load(_journal.value.entries, nowMillis())
            }
            // From here on, log drops events at the call site while capture is off.
            _installed.value = true
            // Suspends for the life of the scope; it returns only if the inbox is closed.
            runWorker(journalFile)
        }
    }

    /**
     * Record one event. Once [install] has found capture switched off the event is dropped;
     * otherwise it is queued for the worker. Never blocks.
     */
    fun log(
        level: DiagnosticLevel,
        category: DiagnosticCategory,
        message: String,
        fields: Map<String, String> = emptyMap(),
        error: Throwable? = null,
    ) {
        // Before install the persisted flag is unknown, so events are queued anyway; the worker
        // re-checks the flag at write time and drops them if capture turns out to be off.
        if (_installed.value && !_enabled.value) {
            return
        }
        // With DROP_OLDEST a full inbox discards its oldest event instead of failing, so this
        // never suspends and the result can be ignored.
        inbox.trySend(PendingEvent(nowMillis(), level, category, message, fields, error))
    }

    fun info(
        category: DiagnosticCategory,
        message: String,
        fields: Map<String, String> = emptyMap(),
    ) = log(DiagnosticLevel.INFO, category, message, fields)

    fun warning(
        category: DiagnosticCategory,
        message: String,
        fields: Map<String, String> = emptyMap(),
        error: Throwable? = null,
    ) = log(DiagnosticLevel.WARNING, category, message, fields, error)

    fun error(
        category: DiagnosticCategory,
        message: String,
        fields: Map<String, String> = emptyMap(),
        error: Throwable? = null,
    ) = log(DiagnosticLevel.ERROR, category, message, fields, error)

    /**
     * Persist the crash that is about to take the process down. The write is synchronous on the
     * calling thread, since routing it through [inbox] could lose the line to process death. It
     * does nothing before [install] or while capture is off. The event still runs through
     * [sanitizeEvent]. A failure here must never mask the original crash, so every throw is
     * swallowed.
     */
    fun recordCrash(threadName: String, throwable: Throwable) {
        val target = file ?: return
        if (!_enabled.value) return
        try {
            val event = PendingEvent(
                timeMillis = nowMillis(),
                level = DiagnosticLevel.ERROR,
                category = DiagnosticCategory.CRASH,
                message = "Uncaught ${throwable::class.simpleName ?: "exception"} in thread \"$threadName\"",
                fields = emptyMap(),
                error = throwable,
            )
            val entry = sanitizeEvent(event)
            val line = encodeEntry(entry)
            // The size passed counts one extra byte for the line break after each JSON line, so a
            // 200-byte line adds 201.
            _journal.update { it.appended(entry, line.utf8Size() + 1) }
            target.append(listOf(line))
        } catch (_: Throwable) {
            // The diagnostics path must never turn a crash into a second crash.
        }
    }

    /**
     * Switch capture on or off. Resolves once the flag and journal are persisted, so the UI can
     * show the new state immediately. Turning it off records a final line first and deletes no
     * evidence already written.
     */
    suspend fun setEnabled(enabled: Boolean) {
        // An unchanged flag writes nothing and logs no switch line.
        if (_enabled.value == enabled) return
        val target = file
        withContext(Dispatchers.IO) {
            ioLock.withLock {
                // The closing line goes straight to storage rather than through the inbox, because
                // the worker drops anything it sees after the flag is off.
                if (!enabled && target != null) {
                    storeEvents(
                        _journal,
                        target,
                        listOf(supportEvent("Diagnostic logging switched off")),
                    )
                }
                _enabled.value = enabled
                target?.writeEnabled(enabled)
            }
        }
        // Queued only after the flag is on, otherwise the worker's re-check would discard it.
        if (enabled) log(DiagnosticLevel.INFO, DiagnosticCategory.SUPPORT, "Diagnostic logging switched on")
    }

    /** Empty the in-memory journal and clear the on-disk one. */
    suspend fun clear() {
        val target = file
        withContext(Dispatchers.IO) {
            ioLock.withLock {
                _journal.value = DiagnosticJournal.EMPTY
                target?.clear()
            }
        }
    }

    /**
     * Write a finished export under [fileName], which must start with [EXPORT_PREFIX]; returns
     * the store's result, or null before [install].
     */
    suspend fun writeExport(fileName: String, text: String): String? {
        val target = file ?: return null
        // Checked only after install; before it the call returns null without validating the name.
        require(fileName.startsWith(EXPORT_PREFIX)) {
            "exports are named $EXPORT_PREFIX…"
        }
        return withContext(Dispatchers.IO) {
            ioLock.withLock { target.writeExport(fileName, text) }
        }
    }

    // --- worker ---------------------------------------------------------------------------

    /** Serializes every journal + file access so writes from the worker never race an export. */
    private val ioLock = Mutex()

    private suspend fun runWorker(target: DiagnosticJournalFile) {
        val batch = ArrayList<PendingEvent>(MAX_BATCH)
        // Suspends until an event arrives, so an idle worker costs nothing.
        for (first in inbox) {
            batch.add(first)
            // Drain whatever else is already queued so a burst becomes one write.
            while (batch.size < MAX_BATCH) {
                // tryReceive fails on an empty inbox, which ends the drain; a batch holds at most
                // MAX_BATCH (128) events.
                batch.add(inbox.tryReceive().getOrNull() ?: break)
            }
            try {
                ioLock.withLock {
                    // Re-check so events queued just before a flip-off are dropped, not written.
                    if (_enabled.value) storeEvents(_journal, target, batch)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the worker; the catch below would
                // otherwise swallow it.
                throw e
            } catch (_: Exception) {
                // Diagnostics must never crash the service or feed back into itself.
            }
            // Cleared even after a failed write, so a failing batch is dropped rather than retried
            // forever.
            batch.clear()
        }
    }
}
