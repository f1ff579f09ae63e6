package com.brivofen.util

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Writes the current log file and rotates older content into numbered generations once the
 * current file grows past its size limit.
 */
internal class RotatingLogFile(val directory: File, private val header: List<String>) {
  val path: String get() = file(0).absolutePath
  private var stream: OutputStream? = null
  private var size = 0L

  /** Set by [LogSink] after the files were cleared; the next [append] reopens the stream. */
  var reopenAfterClear = false

  fun open() {
    val rotationFailure = if (file(0).length() > 0) rotate() else null
    // If rotation failed, the old content is still in file 0, so it is appended to rather than
    // truncated.
    openStream(append = rotationFailure != null)
    writeHeader("started")
    rotationFailure?.let(::note)
    flush()
  }

  fun append(timeMillis: Long, threadName: String, text: String) {
    // Reopens only while recording and the logs folder exists; on failure the stream stays null
    // and later lines are dropped.
    if (stream == null && reopenAfterClear && DesktopLogFile.recording) {
      runCatching { check(DesktopLogFile.logsDirectory.isDirectory) { "no logs folder" }; openStream(append = false); writeHeader("started after the log was cleared"); reopenAfterClear = false }
        .onFailure { close() }
    }
    val out = stream ?: return
    // Trailing line breaks are trimmed and inner breaks use the platform separator, so one record
    // never ends in a blank line.
    val body = text.trimEnd('\r', '\n').lines().joinToString(LINE_SEPARATOR)
    val line = "${TIMESTAMP.format(Instant.ofEpochMilli(timeMillis))} [$threadName] $body$LINE_SEPARATOR"
    val bytes = line.toByteArray(Charsets.UTF_8)
    // Counts encoded bytes, not characters, to match the size limit on disk.
    out.write(bytes); size += bytes.size
  }

  fun flush() {
    stream?.flush()
  }

  fun rollOverIfFull() {
    // Checked once per batch, so the file can pass 2097152 bytes by up to one batch.
    if (size < 2097152L) return
    close()
    val rotationFailure = rotate()
    openStream(append = false); writeHeader("continued")
    rotationFailure?.let(::note)
    flush()
  }

  fun close() {
    runCatching { stream?.close() }
    stream = null; size = 0
  }

  /** Shift each generation up by one, the oldest falling away; the current file becomes
   * generation 1. Returns a description of the failure, or null on success. */
  private fun rotate(): String? = try {
    // Highest generation first: 1 moves to 2 before 0 moves to 1, so nothing is overwritten before
    // it has moved.
    for (index in 2 downTo 1)
      file(index - 1).toPath().takeIf(Files::exists)?.let { Files.move(it, file(index).toPath(), StandardCopyOption.REPLACE_EXISTING) }
    null
  } catch (exception: IOException) {
    "could not rotate the log files in ${directory.absolutePath} (${exception.message})"
  }

  private fun openStream(append: Boolean) {
    val target = file(0)
    val existingSize = if (append) target.length() else 0L
    val opened = BufferedOutputStream(FileOutputStream(target, append), 65536)
    stream = opened
    size = existingSize

    // A new file on Windows starts with a UTF-8 byte order mark.
    if (existingSize == 0L && DesktopOs.isWindows()) {
      val mark = "\uFEFF".toByteArray(Charsets.UTF_8)
      opened.write(mark); size += mark.size
    }
  }

  private fun writeHeader(banner: String) {
    val now = System.currentTimeMillis(); val thread = Thread.currentThread().name
    append(now, thread, "=== VaultVPN log $banner ${OffsetDateTime.now()} ===")
    header.forEach { append(now, thread, DesktopLogFile.maskHomeDirectory(it)) }
  }

  private fun note(problem: String) {
    append(System.currentTimeMillis(), Thread.currentThread().name, "W/DesktopLogFile: ${DesktopLogFile.maskHomeDirectory(problem)}")
  }

  private fun file(index: Int) = logFile(directory, index)
}
