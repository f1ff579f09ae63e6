package com.brivofen.data.diagnostics

import kotlinx.serialization.json.Json

/**
 * Together these cap one entry at about 1000 + 24 × (40 + 300) + 6000 = 15,160 characters before
 * JSON escaping.
 */
private const val MAX_MESSAGE_CHARS = 1000
private const val MAX_FIELD_CHARS = 300
private const val MAX_FIELD_KEY_CHARS = 40
private const val MAX_FIELDS = 24
private const val MAX_STACK_CHARS = 6000

/**
 * Event sanitization — the crash isolation primitive. By the time a captured
 * [PendingEvent] becomes a [DiagnosticEntry] every string has been through
 * [LogRedactor], every collection is bounded, and the throwable is flattened to text:
 * no raw object from the producer's thread exists past this function.
 */
internal fun sanitizeEvent(event: PendingEvent): DiagnosticEntry {
    // `error` is a reserved field key: the throwable's class + message summary is only
    // added when the producer did not supply an `error` field of its own. Both are
    // redacted, since producers are not trusted to have redacted their own strings.
    val fields = LinkedHashMap<String, String>()
    // Only the first 24 fields in iteration order are kept. Keys that collide after truncation to
    // 40 characters keep the later value.
    for ((rawKey, rawValue) in event.fields.entries.take(MAX_FIELDS)) {
        fields[rawKey.take(MAX_FIELD_KEY_CHARS)] =
            LogRedactor.redact(rawValue).take(MAX_FIELD_CHARS)
    }
    event.error?.let { error ->
        if (!fields.containsKey("error")) {
            // simpleName is null for anonymous classes, and a null message yields "Name: ".
            val summary = (error::class.simpleName ?: "Throwable") + ": " + error.message.orEmpty()
            fields["error"] = LogRedactor.redact(summary).take(MAX_FIELD_CHARS)
        }
    }
    return DiagnosticEntry(
        timeMillis = event.timeMillis,
        level = event.level,
        category = event.category,
        message = LogRedactor.redact(event.message).take(MAX_MESSAGE_CHARS),
        fields = fields,
        stackTrace = event.error?.let {
            // Redaction runs before truncation, so the redactor always sees the whole trace.
            LogRedactor.redact(it.stackTraceToString()).take(MAX_STACK_CHARS)
        },
    )
}

// region Line-protocol journal operations.
//
// Persistent storage is a JSON-Lines file: one encoded entry per line, appended in batches.
// Pure functions over the ring buffer -> unit-testable without a disk. The journal keeps a
// parallel byte-size list so ageing out entries keeps sizeBytes exact without re-encoding.

private val journalJson = Json {
    // Unknown keys are ignored so lines carrying extra fields still decode. Omitting defaults and
    // nulls keeps lines short, and omitted fields decode to their defaults.
    ignoreUnknownKeys = true
    encodeDefaults = false
    explicitNulls = false
}

internal fun encodeEntry(entry: DiagnosticEntry): String =
    journalJson.encodeToString(DiagnosticEntry.serializer(), entry)

/**
 * Decodes one journal line or returns null — and the caller skips it. A corrupt/truncated
 * trailing line (process killed mid-append) decodes to null by design: the journal
 * recovers by dropping what it cannot read rather than by migrating it. Blank lines are
 * skipped.
 */
internal fun decodeEntry(line: String): DiagnosticEntry? {
    if (line.isBlank()) return null
    // Any exception from decoding, not only a serialization one, turns into null.
    return runCatching {
        journalJson.decodeFromString(DiagnosticEntry.serializer(), line)
    }.getOrNull()
}

/** The journal with [entry] (already encoded to [lineBytes]) appended, then bounded. */
internal fun DiagnosticJournal.appended(entry: DiagnosticEntry, lineBytes: Int): DiagnosticJournal {
    val newEntries = ArrayList<DiagnosticEntry>(entries.size + 1).apply {
        addAll(entries)
        add(entry)
    }
    val newSizes = ArrayList<Int>(lineSizes.size + 1).apply {
        addAll(lineSizes)
        add(lineBytes)
    }
    var total = sizeBytes + lineBytes
    // Ring-buffer caps: 3000 entries, 1 MiB.
    while (newEntries.size > 3000 || total > 1_048_576L) {
        // Evicts the oldest DEBUG entry, or the oldest entry of any level when none is DEBUG.
        val debugIndex = newEntries.indexOfFirst { it.level == DiagnosticLevel.DEBUG }
        val dropAt = if (debugIndex >= 0) debugIndex else 0
        newEntries.removeAt(dropAt)
        total -= newSizes.removeAt(dropAt)
    }
    return DiagnosticJournal(newEntries, total, newSizes)
}

/**
 * Bounds a journal rebuilt from disk lines plus early-init entries to the ring-buffer
 * caps, with the same debug-first eviction as the live buffer — a journal larger than the
 * buffer must not carry more context than the buffer itself would.
 */
internal fun boundedJournal(entries: List<DiagnosticEntry>, lineSizes: List<Int>): DiagnosticJournal {
    var count = entries.size
    // The total is summed as Long so it cannot overflow Int.
    var total = lineSizes.sumOf { it.toLong() }
    val dropped = BooleanArray(entries.size)
    // Debug lines are the low-value majority: two passes (debug-only, then anything)
    // mirror the live buffer's eviction policy.
    for (debugOnly in listOf(true, false)) {
        var index = 0
        // Each pass walks once from the oldest entry and stops as soon as both caps hold.
        while ((count > 3000 || total > 1_048_576L) &&
            index < entries.size
        ) {
            // The dropped check keeps the second pass from counting an entry the first pass
            // already removed.
            if (!dropped[index] && (!debugOnly || entries[index].level == DiagnosticLevel.DEBUG)) {
                dropped[index] = true
                count--
                total -= lineSizes[index]
            }
            index++
        }
    }
    return DiagnosticJournal(
        entries = entries.filterIndexed { i, _ -> !dropped[i] },
        sizeBytes = total,
        lineSizes = lineSizes.filterIndexed { i, _ -> !dropped[i] },
    )
}

/** The journal minus anything older than [DiagnosticLog.RETENTION]; [nowMillis] is injected. */
internal fun DiagnosticJournal.pruned(nowMillis: Long): DiagnosticJournal {
    val cutoff = nowMillis - DiagnosticLog.RETENTION.inWholeMilliseconds
    // Entries are taken as time-ordered: everything before the first fresh entry is dropped, and
    // everything after it is kept. -1 means all entries are stale.
    val dropCount = entries.indexOfFirst { it.timeMillis >= cutoff }
    return when (dropCount) {
        -1 -> DiagnosticJournal.EMPTY
        0 -> this
        else -> DiagnosticJournal(
            entries = entries.drop(dropCount),
            sizeBytes = lineSizes.drop(dropCount).sumOf { it.toLong() },
            lineSizes = lineSizes.drop(dropCount),
        )
    }
}

/** UTF-8 byte length without a platform API (commonMain). */
internal fun String.utf8Size(): Int {
    var bytes = 0
    var i = 0
    while (i < length) {
        val c = this[i]
        // For example, 'a' counts 1 byte, 'é' 2, '€' 3, and a surrogate pair 4. A lone surrogate
        // counts 3.
        bytes += when {
            c.code < 0x80 -> 1
            c.code < 0x800 -> 2
            c.isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate() -> {
                i++
                4
            }
            else -> 3
        }
        i++
    }
    return bytes
}

// endregion
