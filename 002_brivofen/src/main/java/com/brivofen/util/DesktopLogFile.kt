package com.brivofen.util

import com.brivofen.data.diagnostics.FileDiagnosticLogStorage
import com.brivofen.data.diagnostics.LogRedactor
import com.brivofen.data.diagnostics.rememberedLoggingEnabled
import com.brivofen.util.windows.WindowsSystem
import java.io.File
import java.nio.file.Files
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The desktop app's activity log, written to rotating files under the app's `logs` directory.
 *
 * While recording, [install] swaps `System.out`/`System.err` for a [TeePrintStream], so everything
 * this process prints also reaches the file through a [LogSink]. Nothing is written while logs are
 * switched off in Settings › Support; switching them on later in the session starts the file.
 */
object DesktopLogFile {

    /** The logs directory, created (owner-restricted) on first use. */
    val logsDirectory: File get() = DesktopAppPaths.subdir(LOGS_DIRECTORY_NAME)

    /** The log file currently being written. */
    val currentLogFile: File get() = File(logsDirectory, CURRENT_FILE_NAME)

    /** True while recording and the log sink accepts entries. */
    val isActive: Boolean
        /**
         * False whenever no sink was opened, even while recording is true.
         */
        @JvmName("isActive") get() = recording && sink?.isEnabled == true

    /** Whether entries are written to the file — mirrors the remembered logging toggle. */
    @Volatile
    internal var recording: Boolean = true
        private set

    /**
     * [text] with the user's home directory masked as `~`: Windows paths embed the account name
     * (`C:\Users\<name>\…`).
     */
    fun maskHomeDirectory(text: String): String =
        homeDirectory?.replace(text) { _ -> "~" } ?: text

    // Read without the lock by isActive and flushForExit.
    @Volatile
    private var sink: LogSink? = null

    /** Header lines kept while logs are off, so a later [setRecording] can start the file with them. */
    private var deferredHeader: List<String>? = null

    /** [install] runs once per process; this keeps repeated calls from re-teeing streams. */
    private var installAttempted = false

    /**
     * Starts recording unless logs were switched off: opens the log file with [headerLines] and the
     * host facts as its first entries, and tees the process's stdout/stderr into it — the console
     * itself keeps receiving everything unchanged. Runs once per process; when logs are off, the
     * header is kept for a later [setRecording].
     */
    @Synchronized
    fun install(headerLines: List<String>) {
        // The flag is set before any work, so a start that fails here is never retried by a later
        // install.
        if (installAttempted) return
        installAttempted = true
        // Any failure reading the remembered toggle counts as logging on.
        recording = runCatching {
            rememberedLoggingEnabled(FileDiagnosticLogStorage(DesktopAppPaths.subdir("diagnostics")))
        }.getOrDefault(true)
        if (!recording) {
            deferredHeader = headerLines
            // Streams are not teed in this branch, so this notice reaches only the console.
            System.err.println("I/$TAG: logs are switched off (Settings › Support); no log file this session")
            return
        }
        start(headerLines)
    }

    @Synchronized
    fun setRecording(on: Boolean) {
        recording = on
        // A file starts at most once: only while no sink exists and a header is still deferred.
        // Switching off later only flips recording; the sink and teed streams stay in place.
        if (on && sink == null) deferredHeader?.let {
            // Cleared before start, so a failed start is not attempted again.
            deferredHeader = null
            start(it)
        }
    }

    /** Clears the log files, through the writer when one is running. */
    @Synchronized
    @Throws(InterruptedException::class)
    fun clear() {
        // With a running sink the writer performs the clear, and this call may block. Without one,
        // the files are deleted directly.
        sink?.requestClear() ?: deleteLogFiles(logsDirectory)
    }

    /** Bounded final drain for explicit exits. */
    fun flushForExit(timeoutMillis: Long = SHUTDOWN_DRAIN_MILLIS) {
        // Not synchronized, so an exit path never waits on the object lock. Does nothing when no
        // sink was started.
        sink?.awaitDrained(timeoutMillis)
    }

    /**
     * Redacts a line for the log: null when the line is always dropped, otherwise with the home
     * directory, dial targets and, on core lines, host names masked.
     */
    fun redact(line: String): String? {
        // The drop check sees the raw line, before any masking.
        if (isAlwaysDropped(line)) return null
        // The home directory is masked before LogRedactor sees the line. Dial targets are masked
        // before host names, so "tcp:example.com:443" becomes "tcp:<redacted>".
        return LogRedactor.redact(maskHomeDirectory(line)) { text ->
            maskCoreHosts(coreDestination.replace(text) { match -> "${match.groupValues[1]}:<redacted>" })
        }
    }

    /** True when [text] contains one of the [droppedMarkers]. */
    internal fun isAlwaysDropped(text: String): Boolean = droppedMarkers.any { text.contains(it) }

    /**
     * Opens the file sink and tees both process streams into it for the rest of the session.
     * Falls back to console-only (with an explicit console entry) when no file could be opened.
     */
    private fun start(headerLines: List<String>) {
        // The consoles are captured before the swap, so each tee wraps the real stream rather than
        // another tee.
        val consoleErr = System.err
        val consoleOut = System.out
        // Tracked so a file that opened but whose sink failed to start still gets closed.
        var opened: RotatingLogFile? = null
        val result = runCatching {
            val file = RotatingLogFile(logsDirectory, headerLines + hostLines())
            opened = file
            file.open()
            LogSink(file, consoleErr).also { it.start() }
        }
        result.onSuccess { created ->
            sink = created
        // Both streams feed the same sink, so stdout and stderr interleave in one file.
        System.setOut(TeePrintStream(consoleOut, created))
        System.setErr(TeePrintStream(consoleErr, created))
        // Drain the writer, bounded, when the JVM terminates.
        Runtime.getRuntime().addShutdownHook(
            Thread({ created.awaitDrained(SHUTDOWN_DRAIN_MILLIS) }, DRAIN_HOOK_THREAD_NAME),
        )
        }.onFailure { error ->
            opened?.close()
            consoleErr.println(
                "W/$TAG: no log file this session (${error.message}); logging to the console only",
            )
        }
    }

    /** Host facts written at the top of the log file. */
    private fun hostLines(): List<String> {
        val windows = WindowsSystem.osDescription()?.let { " — $it" }.orEmpty()
        // Set by jpackage launchers to the packaged app's path.
        val appImagePath = System.getProperty("jpackage.app-path")?.takeIf(String::isNotBlank)
        val packaged = if (appImagePath != null) "yes ($appImagePath)" else "no (jpackage.app-path absent)"
        return listOf(
            "os: ${systemProperty("os.name")} ${systemProperty("os.version")} " +
                "(${systemProperty("os.arch")})$windows",
            "java: ${systemProperty("java.version")} (${systemProperty("java.vendor")})",
            "packaged: $packaged",
            "resources dir: ${systemProperty("compose.application.resources.dir")}",
            "data dir: ${DesktopAppPaths.dataDir.absolutePath}",
            "process ${ProcessHandle.current().pid()}, time zone ${ZoneId.systemDefault().id}",
        )
    }

    /** Lines containing any of these markers never reach the log. */
    private val droppedMarkers = listOf(
        "D/ConnectKey",
        "D/Xray:",
    )

    /** Dial targets such as `tcp:host:port`; everything after the protocol is redacted. */
    private val coreDestination = Regex("""\b(tcp|udp):[^\s\]\[|>,)]+""")

    /** The core's own bracketed level tag on a native line: `[Debug]`/`[Info]`/… (never `[DebugT]`). */
    private val coreLevelTag = Regex("""\[(Debug|Info|Warning|Error)\]""")

    /** Dotted host names, masked on a core line from its level tag onwards. */
    private val coreLineHost = Regex("""\b[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}\b""")

    /**
     * Computed once at initialisation; null turns masking into a no-op.
     */
    private val homeDirectory: Regex? = homeDirectoryPattern(System.getProperty("user.home"))

    private fun maskCoreHosts(text: String): String {
        // Lines without a core level tag pass unchanged. Text before the tag keeps its host names.
        val levelTag = coreLevelTag.find(text) ?: return text
        val prefix = text.substring(0, levelTag.range.first)
        val payload = text.substring(levelTag.range.first)
        return prefix + coreLineHost.replace(payload, "<host>")
    }
}

private const val TAG = "DesktopLogFile"
private const val LOGS_DIRECTORY_NAME = "logs"
private const val CURRENT_FILE_NAME = "vaultvpn.log"
private const val ROTATED_FILE_PREFIX = "vaultvpn."
private const val ROTATED_FILE_SUFFIX = ".log"

/**
 * Indexes 0 to 2: vaultvpn.log, vaultvpn.1.log and vaultvpn.2.log.
 */
private const val KEPT_FILES = 3 // logs/vaultvpn.log plus rotated siblings

/**
 * 2 MiB = 2,097,152 bytes.
 */
private const val MAX_FILE_BYTES = 2L * 1024 * 1024

private const val QUEUE_CAPACITY = 4096
/**
 * 4 × 1024 × 1024 = 4,194,304 chars.
 */
private const val MAX_QUEUED_CHARS = 4L * 1024 * 1024
private const val MAX_RECORD_CHARS = 256 * 1024
private const val MAX_PENDING_CHARS = 64 * 1024
private const val MAX_BATCH_RECORDS = 256
private const val OUTPUT_BUFFER_BYTES = 64 * 1024

/**
 * The shutdown hook waits at most one second for the writer.
 */
private const val SHUTDOWN_DRAIN_MILLIS = 1_000L
private const val DRAIN_POLL_MILLIS = 10L

private const val WRITER_THREAD_NAME = "vaultvpn-log"
private const val DRAIN_HOOK_THREAD_NAME = "vaultvpn-log-drain"

private const val BYTE_ORDER_MARK = "\ufeff"

/** Line terminator for the log file. */
private val LINE_SEPARATOR: String = System.lineSeparator()

/** Per-line timestamp, in the system zone. */
private val TIMESTAMP: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

/**
 * Trimmed homes shorter than this, such as "/" reduced to "", disable masking.
 */
private const val MIN_HOME_CHARS = 3
/**
 * A run of mixed slashes and backslashes counts as one separator.
 */
private val PATH_SEPARATORS = Regex("[\\\\/]+")

/** Sentinel record that asks the writer to clear the log files. */
private val CLEAR_RECORD = LogRecord(0L, WRITER_THREAD_NAME, "")

/** The system property [name], or an em dash when it is unset or blank. */
private fun systemProperty(name: String): String =
    System.getProperty(name)?.takeIf { it.isNotBlank() } ?: "—"

/** The current log file for index 0, otherwise the rotated sibling with that index. */
private fun logFile(directory: File, index: Int): File =
    File(directory, if (index == 0) CURRENT_FILE_NAME else "$ROTATED_FILE_PREFIX$index$ROTATED_FILE_SUFFIX")

/** Deletes the current and rotated log files, ignoring failures. */
private fun deleteLogFiles(directory: File) {
    for (index in 0 until KEPT_FILES) {
        runCatching { Files.deleteIfExists(logFile(directory, index).toPath()) }
    }
}

/**
 * Matches the user's home directory with either separator between its components and in either
 * case, ending at a path boundary so a longer sibling directory name is left intact. Null when
 * the home is implausibly short or contains no separator: masking would then erase far too much.
 */
private fun homeDirectoryPattern(home: String?): Regex? {
    // Trailing separators are dropped, so "C:\Users\dev\" becomes "C:\Users\dev".
    val normalized = home?.trim()?.trimEnd('/', '\\').orEmpty()
    if (normalized.length < MIN_HOME_CHARS) return null
    // A value such as "dev" with no separator yields no pattern.
    if (normalized.none { it == '/' || it == '\\' }) return null
    // Escape each component separately and accept either separator between components.
    val body = normalized.split(PATH_SEPARATORS).joinToString(PATH_SEPARATORS.pattern) { component ->
        Regex.escape(component)
    }
    // Not followed by a name character, so a longer sibling directory does not match.
    return Regex("${body}(?![\\p{L}\\p{N}._-])", RegexOption.IGNORE_CASE)
}
