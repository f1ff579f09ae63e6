@file:JvmName("DesktopLogFileKt")

package com.brivofen.util

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.Regex
import kotlin.text.RegexOption

private const val TAG = "DesktopLogFile"

/** The `logs` directory inside [DesktopAppPaths.dataDir]. */
private const val LOGS_DIRECTORY_NAME = "logs"

/** The active (current) log file name. */
private const val CURRENT_FILE_NAME = "vaultvpn.log"

/** Prefix of rotated backup file names. */
private const val ROTATED_FILE_PREFIX = "vaultvpn."

private const val ROTATED_FILE_SUFFIX = ".log"

/** Rotated backups kept beside the live file. */
private const val KEPT_FILES = 3

/** Roll the active file to a backup once it reaches this many bytes. */
private const val MAX_FILE_BYTES = 2L * 1024 * 1024

/** Bounded handoff capacity between capturing threads and the writer thread. */
private const val QUEUE_CAPACITY = 4096

/** Cap for captured text waiting to reach the writer thread. */
private const val MAX_QUEUED_CHARS = 4L * 1024 * 1024

/** Largest captured record, in characters. */
private const val MAX_RECORD_CHARS = 256 * 1024

/** Longest incomplete line held while waiting for its newline. */
private const val MAX_PENDING_CHARS = 64 * 1024

/** Upper bound for one writer batch. */
private const val MAX_BATCH_RECORDS = 256

/** Output buffer size in bytes. */
private const val OUTPUT_BUFFER_BYTES = 64 * 1024

/** Best-effort wait for the shutdown hook to finish draining. */
private const val SHUTDOWN_DRAIN_MILLIS = 1_000L

/** Poll interval while waiting for a drain. */
private const val DRAIN_POLL_MILLIS = 10L

private const val WRITER_THREAD_NAME = "vaultvpn-log"

private const val DRAIN_HOOK_THREAD_NAME = "vaultvpn-log-drain"

/** The UTF-8 byte order mark. */
private const val BYTE_ORDER_MARK = "\uFEFF"

/** The platform line separator. */
internal val LINE_SEPARATOR: String = System.lineSeparator()

/** Wall-clock prefix for captured lines, in the system default time zone. */
internal val TIMESTAMP: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
    .withZone(ZoneId.systemDefault())

/** Home paths shorter than this are not masked. */
private const val MIN_HOME_CHARS = 3

/**
 * One or more of either separator, so doubled or mixed separators count as a single break.
 */
private val PATH_SEPARATORS = Regex("[\\\\/]+")

/**
 * A case-insensitive pattern matching [home], with either separator style
 * between its segments and not followed by a further name character; null
 * when [home] (trimmed, without trailing separators) is shorter than
 * [MIN_HOME_CHARS] or contains no separator.
 */
internal fun homeDirectoryPattern(home: String?): Regex? {
    // Null or blank input ends up as "" and is rejected by the length check. Trailing separators
    // are removed, so "/home/u/" is treated as "/home/u".
    val trimmed = home?.trim()?.trimEnd('/', '\\') ?: ""
    // A path with no separator is not masked, so a bare name is never rewritten wherever it
    // appears in a line.
    if (trimmed.length < MIN_HOME_CHARS || trimmed.none { it == '/' || it == '\\' }) return null
    // Each segment is escaped and the segments are rejoined with the separator class.
    // "C:\Users\me" therefore also matches "c:/users/me". A leading "/" leaves an empty first
    // segment, so the pattern starts with a separator.
    val alternation = PATH_SEPARATORS.split(trimmed).joinToString(PATH_SEPARATORS.pattern) {
        Regex.escape(it)
    }
    // The lookahead keeps "/home/me" from matching inside "/home/mel" or "/home/me.old".
    return Regex(
        "${alternation}(?![\\p{L}\\p{N}._-])",
        RegexOption.IGNORE_CASE,
    )
}
