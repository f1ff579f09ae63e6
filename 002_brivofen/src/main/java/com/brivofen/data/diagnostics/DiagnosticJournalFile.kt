package com.brivofen.data.diagnostics

/**
 * The persistence seam, separated from the ring buffer so the buffer can be tested without
 * a disk and the disk without the buffer.
 *
 * The file is an append-only JSON-Lines body beside a one-byte `logging-enabled` flag:
 * one encoded [DiagnosticEntry] per line. Appending adds a batch of lines, so a log write
 * never rewrites what is already on disk except when the file has outgrown
 * [COMPACT_AT_BYTES] bytes or holds lines past retention. A torn trailing line is not
 * special-cased: its line simply fails to parse on the next load and is skipped like any
 * other bad line, which is why the corruption rules live in the line codec instead of here.
 *
 * The flag is a separate file: turning logging on/off is a one-byte write that never reads
 * or rewrites the body.
 */
internal class DiagnosticJournalFile(private val storage: DiagnosticLogStorage) {

    /**
     * Bytes believed to be on disk. It is 0 until load sets it, and it changes only after a
     * storage call reports success.
     */
    private var fileBytes = 0L

    /** The persisted enabled flag. Absent → on: a fresh install self-reports by default. */
    fun readEnabled(): Boolean = storage.read(FLAG_FILE)?.trim() != FLAG_OFF

    /**
     * Returns the storage result. When it is false, the flag on disk keeps its previous value.
     */
    fun writeEnabled(enabled: Boolean): Boolean =
        storage.write(FLAG_FILE, if (enabled) FLAG_ON else FLAG_OFF)

    /**
     * Loads the journal. Entries collected before the journal was loaded are appended
     * after the persisted lines, so the ring-buffer caps still hold. Prunes entries older
     * than [DiagnosticLog.RETENTION], bounds the result, and rewrites the file first if it
     * was oversized or had lines to prune — so the retention window does not have to wait
     * for the next compaction to hold on disk.
     */
    fun load(early: List<DiagnosticEntry>, nowMillis: Long): DiagnosticJournal {
        // A missing file reads as empty, which yields an empty journal.
        val raw = storage.read(FILE) ?: ""
        val entries = mutableListOf<DiagnosticEntry>()
        val lineSizes = mutableListOf<Int>()
        for (line in raw.lineSequence()) {
            decodeEntry(line)?.let {
                entries += it
                // The +1 counts the newline each line ends with on disk, matching what append and
                // rewrite write.
                lineSizes += line.utf8Size() + 1
            }
        }
        for (entry in early) {
            entries += entry
            // Early entries are not on disk yet, so their size is taken from a fresh encoding plus
            // the newline.
            lineSizes += encodeEntry(entry).utf8Size() + 1
        }
        val bounded = boundedJournal(entries, lineSizes)
        val fresh = bounded.pruned(nowMillis)
        val rawBytes = raw.utf8Size().toLong()
        // Only pruning or an oversized file triggers the rewrite. Entries dropped by bounding
        // alone stay on disk until a later compaction.
        if (fresh.entries.size < bounded.entries.size || rawBytes > COMPACT_AT_BYTES) {
            rewrite(fresh)
        } else {
            // The file is kept as-is, so the tracked size includes any undecodable lines it still
            // holds.
            fileBytes = rawBytes
        }
        return fresh
    }

    /** Appends a batch of encoded lines in one storage append. */
    fun append(lines: List<String>) {
        if (lines.isEmpty()) return
        // The trailing newline makes the next batch start on its own line; for example, ["a", "b"]
        // becomes "a\nb\n".
        val block = lines.joinToString(separator = "\n", postfix = "\n")
        // The tracked size only grows when the append succeeded.
        if (storage.append(FILE, block)) fileBytes += block.utf8Size()
    }

    /**
     * Whether the journal outgrew the breaker or holds a line past retention. The age
     * check is what lets pruning actually free disk: writes can stop entirely for hours,
     * and the 1.5 MiB bound alone would otherwise keep a file of ancient lines — pruned
     * from memory at load, but never from disk.
     */
    fun needsCompaction(oldestMillis: Long?, nowMillis: Long): Boolean =
        fileBytes > COMPACT_AT_BYTES ||
            // Amortized: a compaction is only worth its read-rewrite once *more than an
            // hour* of retained lines has fallen past retention, instead of a whole full
            // rewrite for every expired line. The on-disk window this lets ride stays
            // retention + one slack interval.
            (oldestMillis != null &&
                oldestMillis < nowMillis - DiagnosticLog.RETENTION.inWholeMilliseconds - AGE_SLACK_MILLIS)

    /** Rewrites the file to hold exactly [journal]'s entries. */
    fun rewrite(journal: DiagnosticJournal) {
        // Each entry gets its own newline, matching the +1 in the per-line sizes.
        val body = journal.entries.joinToString(separator = "") { encodeEntry(it) + "\n" }
        if (storage.write(FILE, body)) fileBytes = journal.sizeBytes
    }

    /** Empties the journal and deletes leftover export files. */
    fun clear() {
        storage.delete(FILE)
        fileBytes = 0L
        // Files starting with FILE_PREFIX are removed as well, so exports do not outlive a clear.
        storage.list().filter { it.startsWith(FILE_PREFIX) }.forEach { storage.delete(it) }
    }

    /** Writes one export and prunes older export files so at most [KEPT_EXPORTS] remain. */
    fun writeExport(fileName: String, text: String): String? {
        // A failed write returns null and deletes no older exports.
        if (!storage.write(fileName, text)) return null
        val stale = storage.list()
            .filter { it.startsWith(FILE_PREFIX) && it != fileName }
            .sortedDescending()
            .drop(KEPT_EXPORTS - 1)
        stale.forEach { storage.delete(it) }
        return storage.pathOf(fileName)
    }

    private companion object {
        private const val FILE = "journal.jsonl"
        const val FLAG_FILE = "logging-enabled"
        const val FLAG_ON = "1"
        const val FLAG_OFF = "0"

        /** Headroom over the ring buffer's 1 MiB byte cap before the file is compacted. */
        const val COMPACT_SLACK = 524_288L

        /** Tracked size past which a batch append is followed by a compacting rewrite. */
        const val COMPACT_AT_BYTES = 1_572_864L // 1.5 MiB

        /**
         * The file may hold retained lines up to this far past [DiagnosticLog.RETENTION]
         * before an age-only compaction — an hour of slack so pruning amortizes over a
         * full rewrite per hour instead of one per expired line.
         */
        const val AGE_SLACK_MILLIS = 3_600_000L

        /** Export files kept, counting the one just written. */
        const val KEPT_EXPORTS = 3
    }
}
