package com.brivofen.data.diagnostics

class DiagnosticJournalFile(
    private val storage: DiagnosticLogStorage,
) {

    // Approximate size of the journal file on disk. Tracked incrementally so the hot logging
    // path never has to re-measure the whole file when deciding whether to compact it.
    private var fileBytes = 0L

    /**
     * A missing flag file, or any content other than "1" after trimming, reads as disabled.
     */
    fun readEnabled(): Boolean = storage.read(FLAG_FILE)?.trim() == FLAG_ON

    fun writeEnabled(enabled: Boolean) {
        storage.write(FLAG_FILE, if (enabled) FLAG_ON else FLAG_OFF)
    }

    fun load(early: List<DiagnosticEntry>, nowMillis: Long): DiagnosticJournal {
        val raw = storage.read("journal.jsonl") ?: ""
        var journal = DiagnosticJournal.EMPTY
        for (line in raw.lineSequence()) {
            val entry = decodeEntry(line) ?: continue
            // The +1 counts each line's newline, matching rewrite, which ends every entry with
            // "\n".
            journal = journal.appended(entry, line.utf8Size() + 1)
        }
        for (entry in early) {
            journal = journal.appended(entry, encodeEntry(entry).utf8Size() + 1)
        }
        journal = journal.pruned(nowMillis)
        // Blank or undecodable lines, trimmed entries, early entries or a missing final newline
        // all make the sizes differ and force a rewrite.
        val onDisk = raw.utf8Size().toLong()
        // When the stored lines survive retention and trimming unchanged, the file is already
        // canonical and only needs its measured size.
        if (onDisk == journal.sizeBytes) {
            fileBytes = onDisk
        } else {
            rewrite(journal)
        }
        return journal
    }

    fun append(lines: List<String>) {
        if (lines.isEmpty()) {
            return
        }
        val blob = lines.joinToString(separator = "\n", postfix = "\n")
        // fileBytes grows only when storage reports the append succeeded.
        if (storage.append("journal.jsonl", blob)) {
            fileBytes += blob.utf8Size().toLong()
        }
    }

    /**
     * Compaction triggers once the file exceeds 1,572,864 bytes (1 MiB plus 512 KiB).
     */
    fun needsCompaction(): Boolean = fileBytes > 1_048_576L + COMPACT_SLACK

    fun rewrite(journal: DiagnosticJournal) {
        val text = journal.entries.joinToString(separator = "") { encodeEntry(it) + "\n" }
        if (storage.write("journal.jsonl", text)) {
            fileBytes = journal.sizeBytes
        }
    }

    fun clear() {
        storage.delete("journal.jsonl")
        fileBytes = 0L
        // Clearing also removes every generated export file.
        storage.list()
            .filter { it.startsWith("VaultVPN-diagnostics-") }
            .forEach { storage.delete(it) }
    }

    fun writeExport(fileName: String, text: String): String? {
        if (!storage.write(fileName, text)) {
            return null
        }
        // Keep only the newest few generated diagnostics files, counting the one just written.
        storage.list()
            .filter { it.startsWith("VaultVPN-diagnostics-") && it != fileName }
            .sortedDescending()
            .drop(KEPT_EXPORTS - 1)
            .forEach { storage.delete(it) }
        return storage.pathOf(fileName)
    }

    private companion object {
        const val FLAG_FILE = "logging-enabled"
        const val FLAG_ON = "1"
        const val FLAG_OFF = "0"
        // Slack above the cap before the file is physically trimmed, so the file is rewritten
        // at most once per ~512 KiB of growth.
        const val COMPACT_SLACK = 512L * 1024
        // Number of diagnostics export files kept, including the newest one.
        const val KEPT_EXPORTS = 3
    }
}
