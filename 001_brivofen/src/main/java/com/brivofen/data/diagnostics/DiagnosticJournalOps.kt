/*
 * Turns pending events into redacted, length-capped journal entries, stored as one JSON object per
 * line. Blank or malformed lines decode to null. appended and pruned return new journals whose
 * sizeBytes stays the sum of lineSizes, and utf8Size supplies those per-line counts.
 */
package com.brivofen.data.diagnostics

import kotlinx.serialization.json.Json

private const val MAX_MESSAGE_CHARS = 1000

private const val MAX_FIELD_CHARS = 300

private const val MAX_FIELD_KEY_CHARS = 40

private const val MAX_FIELDS = 24

private const val MAX_STACK_CHARS = 6000

private val journalJson: Json =
    Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

internal fun sanitizeEvent(event: PendingEvent): DiagnosticEntry {
    val fields = LinkedHashMap<String, String>()
    // Only the first 24 fields in map order are kept; keys cut to 40 chars can collide, and the
    // later value then wins.
    event.fields.entries.take(MAX_FIELDS).forEach { (key, value) ->
        fields[key.take(MAX_FIELD_KEY_CHARS)] = LogRedactor.redact(value).take(MAX_FIELD_CHARS)
    }
    val error = event.error
    // An explicit error field from the caller takes precedence over the one built from the thrown
    // error.
    if (error != null && !fields.containsKey("error")) {
        fields["error"] = LogRedactor.redact("${error::class.simpleName ?: "Throwable"}: ${error.message.orEmpty()}").take(MAX_FIELD_CHARS)
    }
    return DiagnosticEntry(
        timeMillis = event.timeMillis,
        level = event.level,
        category = event.category,
        message = LogRedactor.redact(event.message).take(MAX_MESSAGE_CHARS),
        fields = fields,
        stackTrace = error?.stackTraceToString()?.let { stack -> LogRedactor.redact(stack).take(MAX_STACK_CHARS) },
    )
}

internal fun encodeEntry(entry: DiagnosticEntry): String =
    journalJson.encodeToString(DiagnosticEntry.serializer(), entry)

internal fun decodeEntry(line: String): DiagnosticEntry? {
    if (line.isBlank()) {
        return null
    }
    return runCatching { journalJson.decodeFromString(DiagnosticEntry.serializer(), line) }.getOrNull()
}

internal fun DiagnosticJournal.appended(entry: DiagnosticEntry, lineBytes: Int): DiagnosticJournal {
    val nextEntries = entries.toMutableList()
    nextEntries.add(entry)
    val nextSizes = lineSizes.toMutableList()
    nextSizes.add(lineBytes)
    var total = sizeBytes + lineBytes
    // Trim to at most 3000 entries and 1 MiB, dropping debug entries first, otherwise the oldest.
    while (nextEntries.size > 3000 || total > 1_048_576L) {
        // Removes the earliest DEBUG entry, else the oldest; e.g. levels [INFO, DEBUG, WARN] over
        // the limit lose index 1.
        val victim = nextEntries.indexOfFirst { entry -> entry.level == DiagnosticLevel.DEBUG }.takeIf { index -> index >= 0 } ?: 0
        nextEntries.removeAt(victim)
        total -= nextSizes.removeAt(victim).toLong()
    }
    return DiagnosticJournal(entries = nextEntries, sizeBytes = total, lineSizes = nextSizes)
}

internal fun DiagnosticJournal.pruned(nowMillis: Long): DiagnosticJournal {
    val cutoff = nowMillis - DiagnosticLog.RETENTION.inWholeMilliseconds
    // Keeps everything from the first entry at or after the cutoff; no such entry gives EMPTY, and
    // index 0 returns this unchanged.
    val keepFrom = entries.indexOfFirst { entry -> entry.timeMillis >= cutoff }
    return when {
        keepFrom == -1 -> DiagnosticJournal.EMPTY
        keepFrom == 0 -> this
        else -> {
            val nextSizes = lineSizes.drop(keepFrom)
            DiagnosticJournal(
                entries = entries.drop(keepFrom),
                sizeBytes = nextSizes.sumOf { size -> size.toLong() },
                lineSizes = nextSizes,
            )
        }
    }
}

/**
 * Counts UTF-8 bytes without encoding: 1 below 0x80, 2 below 0x800, 4 per valid surrogate pair, 3
 * otherwise, lone surrogates included; e.g. "aé" is 3.
 */
internal fun String.utf8Size(): Int {
    var bytes = 0
    var index = 0
    while (index < length) {
        val char = this[index]
        when {
            char.code < 0x80 -> bytes += 1
            char.code < 0x800 -> bytes += 2
            char.isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate() -> {
                bytes += 4
                index++
            }
            else -> bytes += 3
        }
        index++
    }
    return bytes
}
