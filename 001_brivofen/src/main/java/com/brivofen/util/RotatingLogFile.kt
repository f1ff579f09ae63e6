package com.brivofen.util

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Three files on disk: `vaultvpn.log`, `vaultvpn.1.log` and `vaultvpn.2.log`.
 *
 * Rotation shifts every file down by one — the oldest (`.2`) is overwritten. If that shift fails
 * (see [rotate]), the failure is recorded in the live file below the header. This class is not
 * thread-safe; the caller serialises every call to it ([LogSink] does, on its single drain thread).
 */
internal class RotatingLogFile(
    private val directory: File,
    private val header: List<String>,
) {
    private var stream: OutputStream? = null
    private var size = 0L

    /** The live file's absolute path. */
    val path: String
        get() = file(0).absolutePath

    /**
     * Rotates away any previous session's file, writes the header block, and leaves the stream open
     * for [append].
     *
     * Throws when the live file cannot be opened.
     */
    fun open() {
        // A rotation failure leaves the previous session's file in place and appends to it.
        val rotationProblem = if (file(0).length() > 0) rotate() else null
        // The file is appended to only when rotation failed. Otherwise the live file was moved
        // away or was empty, and a fresh one starts.
        openStream(append = rotationProblem != null)
        writeHeader("started")
        if (rotationProblem != null) {
            note(rotationProblem)
        }
        flush()
    }

    /** Writes one record. Rotation is the caller's job, via [rollOverIfFull]. */
    fun append(timeMillis: Long, threadName: String, text: String) {
        // This is a no-op before open and after close.
        val out = stream ?: return
        // Trailing line breaks are dropped and every embedded one becomes LINE_SEPARATOR.
        val body = text.trimEnd('\r', '\n').lines().joinToString(LINE_SEPARATOR)
        val line = "${TIMESTAMP.format(Instant.ofEpochMilli(timeMillis))} [$threadName] $body$LINE_SEPARATOR"
        val bytes = line.toByteArray(StandardCharsets.UTF_8)
        out.write(bytes)
        // size counts UTF-8 bytes, not characters.
        size += bytes.size
    }

    fun flush() {
        stream?.flush()
    }

    /** Rolls over to a fresh live file once the current one is full, repeating the header there. */
    fun rollOverIfFull() {
        // This is checked once per batch, so the file can pass 2,097,152 bytes by up to one batch
        // before it rolls over.
        if (size < MAX_FILE_BYTES) {
            return
        }
        // The stream is closed before the live file is moved.
        close()
        // The live file is truncated even if the rotation failed, so it cannot keep growing.
        val rotationProblem = rotate()
        openStream(append = false)
        writeHeader("continued")
        if (rotationProblem != null) {
            note(rotationProblem)
        }
        flush()
    }

    fun close() {
        runCatching { stream?.close() }
        // The stream is set to null even if close throws, so later appends do nothing.
        stream = null
    }

    /**
     * Shifts `vaultvpn.1.log` to `.2.log` and the live file to `.1.log`.
     * A failure is returned rather than thrown so the caller can carry on.
     */
    private fun rotate(): String? =
        try {
            // .1 moves to .2 before the live file moves to .1, so no file is overwritten before it
            // has been moved.
            for (index in FILE_COUNT - 1 downTo 1) {
                val from = file(index - 1).toPath()
                if (Files.exists(from)) {
                    val to = file(index).toPath()
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            null
        } catch (failure: IOException) {
            "could not rotate the log files in ${directory.absolutePath} (${failure.message})"
        }

    private fun openStream(append: Boolean) {
        val target = file(0)
        // In append mode size starts at the existing length, so rollover counts the previous
        // session's bytes.
        val preservedLength = if (append) target.length() else 0L
        // FileOutputStream creates the file but not the directory.
        val opened = BufferedOutputStream(FileOutputStream(target, append), BUFFER_BYTES)
        stream = opened
        size = preservedLength
        // A new file on Windows starts with a UTF-8 byte order mark.
        if (preservedLength == 0L && DesktopOs.isWindows()) {
            val bom = "\uFEFF".toByteArray(StandardCharsets.UTF_8)
            opened.write(bom)
            size += bom.size
        }
    }

    private fun writeHeader(banner: String) {
        val now = System.currentTimeMillis()
        val thread = Thread.currentThread().name
        append(now, thread, "=== VaultVPN log $banner ${OffsetDateTime.now()} ===")
        for (line in header) {
            append(now, thread, DesktopLogFile.maskHomeDirectory(line))
        }
    }

    /** Writes a notice about this file through [append], like every other record. */
    private fun note(problem: String) {
        val thread = Thread.currentThread().name
        append(System.currentTimeMillis(), thread, "W/DesktopLogFile: ${DesktopLogFile.maskHomeDirectory(problem)}")
    }

    private fun file(rotation: Int): File =
        File(directory, if (rotation == 0) "vaultvpn.log" else "vaultvpn.$rotation.log")

    private companion object {
        /** Size at which the live file is rolled over. */
        const val MAX_FILE_BYTES = 2L * 1024 * 1024

        /** Buffer size of the live file's stream. */
        const val BUFFER_BYTES = 64 * 1024

        /** The live file plus its rotated copies. */
        const val FILE_COUNT = 3
    }
}
