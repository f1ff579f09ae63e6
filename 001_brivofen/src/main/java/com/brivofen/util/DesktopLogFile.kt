package com.brivofen.util

import com.brivofen.data.diagnostics.LogRedactor
import com.brivofen.util.windows.WindowsSystem
import java.io.File
import java.io.PrintStream
import java.time.ZoneId
import kotlin.text.Regex

/**
 * Persists the desktop process's log output to rotating files under [logsDirectory].
 *
 * It works by capturing the JVM process's stdout/stderr and writing it through
 * [RotatingLogFile]. Captured lines are filtered and redacted by [redact]:
 * the core's verbose connection lines are dropped, and core destinations,
 * core host names and the user's home directory are masked.
 *
 * Call [install] once, at the top of `main`, before anything else writes a line.
 */
object DesktopLogFile {

    /** The active sink, once [install] has opened it. */
    @Volatile
    private var sink: LogSink? = null

    /**
     * Set before the sink is opened, so a failed open is never retried later in the process. Read
     * and written only inside the synchronized install.
     */
    private var installAttempted: Boolean = false

    /** Lines containing any of these markers are never written. */
    private val droppedMarkers = listOf("D/ConnectKey", "D/Xray:")

    /** A core `tcp:`/`udp:` destination; the protocol is kept and the target redacted. */
    private val coreDestination = Regex("\\b(tcp|udp):[^\\s\\]\\[|>,)]+")

    /** The core's level tag, which marks where the core's own part of a line starts. */
    private val coreLevelTag = Regex("\\[(Debug|Info|Warning|Error)\\]")

    /** A dotted host name in the core's part of a line. */
    private val coreLineHost = Regex("\\b[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}\\b")

    /** Matches the user's home directory, or null when it cannot be masked. */
    private val homeDirectory: Regex? = homeDirectoryPattern(System.getProperty("user.home"))

    /** The `logs` directory inside [DesktopAppPaths.dataDir]. */
    val logsDirectory: File
        get() = DesktopAppPaths.subdir("logs")

    /** The path of the active (current) log file. */
    val currentLogFile: File
        get() = File(logsDirectory, "vaultvpn.log")

    /** Whether the file sink opened and is capturing; `false` if it could not be started. */
    fun isActive(): Boolean = sink?.isEnabled ?: false

    /**
     * Rewrite the user's home directory in [text] to a short `~` token, so the
     * account name that [System.getProperty]("user.home") embeds in paths never
     * lands in a stored log. No-ops when the home directory cannot be pinned down.
     * Applied by [redact] to every captured line.
     */
    fun maskHomeDirectory(text: String): String {
        // With no usable home pattern, the line passes through unchanged.
        val pattern = homeDirectory ?: return text
        return pattern.replace(text) { "~" }
    }

    /**
     * Start capturing process output to the log file. Idempotent — a second call is
     * a no-op. Must run **before** anything that prints, i.e. at the very top of
     * `main`.
     *
     * @param headerLines a few identifying lines written as the session header so
     *   a shared log is self-describing.
     */
    @Synchronized
    fun install(headerLines: List<String>) {
        // Any second call returns here, even when the first call failed to open the sink.
        if (installAttempted) return
        installAttempted = true
        // Keep the real process streams so the sink can still reach the actual console.
        val originalOut = System.out
        // Captured before setErr replaces it, so openSink and the sink are handed the real console
        // rather than the tee.
        val originalErr = System.err
        val newSink = openSink(headerLines, originalErr) ?: return
        // Published before the streams are redirected, so isActive reports true once the tees are
        // in place.
        sink = newSink
        System.setOut(TeePrintStream(originalOut, newSink))
        System.setErr(TeePrintStream(originalErr, newSink))
        // Best-effort drain for ordinary exits.
        Runtime.getRuntime().addShutdownHook(
            Thread({ newSink.awaitDrained(1000L) }, "vaultvpn-log-drain"),
        )
    }

    /** Waits up to [timeoutMillis] for queued lines to be drained by the sink. */
    fun flushForExit(timeoutMillis: Long = 1000L) {
        sink?.awaitDrained(timeoutMillis)
    }

    /**
     * Filters and redacts one raw line captured from the process's stdout or
     * stderr, or returns null to drop it from the log. The home directory is
     * masked via [maskHomeDirectory], and core destinations and host names are
     * masked inside the core's part of the line.
     */
    fun redact(line: String): String? {
        // Markers are matched on the raw line, before any masking changes its text.
        if (isAlwaysDropped(line)) return null
        val masked = maskHomeDirectory(line)
        // Destinations are replaced before host masking. For example, "tcp:a.example.com:443"
        // becomes "tcp:<redacted>", so the host pattern never sees its target.
        return LogRedactor.redact(masked) { core ->
            maskCoreHosts(coreDestination.replace(core) { match -> "${match.groupValues[1]}:<redacted>" })
        }
    }

    // ---- Internals ----------------------------------------------------------------

    /** Replaces host names after the core's level tag; text before it is kept as is. */
    private fun maskCoreHosts(text: String): String {
        // A line with no level tag is returned unchanged. In "t1 [Info] dial a.example.com" only
        // the part from "[Info]" on becomes "[Info] dial <host>". A dotted IP is not matched,
        // because the last label must be letters.
        val coreStart = coreLevelTag.find(text)?.range?.first ?: return text
        return text.substring(0, coreStart) + coreLineHost.replace(text.substring(coreStart), "<host>")
    }

    /** Whether [text] contains one of the [droppedMarkers]. */
    internal fun isAlwaysDropped(text: String): Boolean =
        droppedMarkers.any { text.contains(it) }

    /**
     * Opens the file sink, or reports the failure to [console] and returns null,
     * so a session that cannot persist its log can still start.
     */
    private fun openSink(headerLines: List<String>, console: PrintStream): LogSink? {
        // Declared outside the try, so a failure in open or start can still close a file that was
        // already created.
        var file: RotatingLogFile? = null
        return try {
            file = RotatingLogFile(logsDirectory, headerLines + hostLines())
            file.open()
            LogSink(file, console).also { it.start() }
        } catch (t: Throwable) {
            file?.close()
            console.println(
                "W/DesktopLogFile: no log file this session (${t.message}); logging to the console only",
            )
            null
        }
    }

    private fun hostLines(): List<String> {
        // Empty when no OS description is available, which leaves the os line without a suffix.
        val windowsBuild = WindowsSystem.osDescription()?.let { " — $it" } ?: ""
        // A blank property is treated the same as an absent one.
        val appPath = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }
        return listOf(
            "os: ${property("os.name")} ${property("os.version")} (${property("os.arch")})" +
                windowsBuild,
            "java: ${property("java.version")} (${property("java.vendor")})",
            "packaged: ${
                appPath?.let { "yes ($it)" } ?: "no (jpackage.app-path absent)"
            }",
            "resources dir: ${property("compose.application.resources.dir")}",
            "data dir: ${DesktopAppPaths.dataDir.absolutePath}",
            "process ${ProcessHandle.current().pid()}, time zone ${ZoneId.systemDefault().id}",
        )
    }

    /**
     * A missing or blank property is shown as "—" so that every header line keeps its shape.
     */
    private fun property(name: String): String =
        System.getProperty(name)?.takeIf { it.isNotBlank() } ?: "—"
}
