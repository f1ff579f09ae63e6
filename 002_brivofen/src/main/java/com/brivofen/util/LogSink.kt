package com.brivofen.util

import java.io.PrintStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Moves lines from the caller threads onto the single writer thread, and nowhere else — if only
 * the writer ever opens the file, [clearFiles] can never race an open stream. [requestClear]
 * rides the queue behind the lines already waiting, so lines queued before a clear are written
 * before the files are deleted.
 *
 * Everything a caller pushes is bounded first: one line is cut to 262144 characters, and the
 * queue as a whole is capped both in records and in queued characters. Lines that do not fit are
 * counted and named in the file, so a gap is never silent.
 */
internal class LogSink(
  private val file: RotatingLogFile,
  private val console: PrintStream,
) {
  private val queue = ArrayBlockingQueue<LogRecord>(4096)
  private val queuedChars = AtomicLong()
  private val dropped = AtomicLong()
  @Volatile
  var isEnabled = true
    private set

  // Makes the enabled check plus clear counting in requestClear atomic with respect to disable().
  private val lifecycleLock = Any()

  // Incremented on requestClear, decremented after clearFiles completes. If the sink stops while
  // clears are still pending, disable() deletes the files itself.
  private val pendingClears = AtomicInteger()

  /** Any thread may push here; the record is dropped and counted if the queue is full. */
  fun offer(text: String) {
    if (!isEnabled || !DesktopLogFile.recording || DesktopLogFile.isAlwaysDropped(text)) return
    val bounded =
      if (text.length > 262144) text.take(262144) + " … [truncated]" else text
    val record = LogRecord(System.currentTimeMillis(), Thread.currentThread().name, bounded)
    // Characters are reserved before the offer so concurrent callers cannot overshoot the 4194304
    // cap together; if either the cap or the 4096-record queue refuses, the reservation is
    // returned and the line is counted as dropped.
    if (queuedChars.addAndGet(record.weight) > 4194304L || !queue.offer(record)) {
      queuedChars.addAndGet(-record.weight)
      dropped.incrementAndGet()
    }
  }

  fun start() {
    thread(name = "vaultvpn-log", isDaemon = true) { drainLoop() }
  }

  /**
   * Queues a clear marker behind the lines already waiting. Its weight is counted like any record,
   * so [awaitDrained] also waits for the clear. If the sink has stopped, the files are deleted
   * right away instead.
   */
  fun requestClear() {
    // Check and count under the lock: otherwise disable() could run in between and the marker
    // would never be reached or honoured.
    synchronized(lifecycleLock) {
      if (!isEnabled) {
        deleteLogFiles(file.directory); return
      }
      pendingClears.incrementAndGet()
    }
    queuedChars.addAndGet(CLEAR_RECORD.weight)
    // Unlike offer, put blocks while the queue is full, so a clear is never dropped.
    queue.put(CLEAR_RECORD)
  }

  /**
   * Block the calling thread until the writer has no work it still holds, the sink stops, or the
   * timeout passes. The timeout is a ceiling, not the expectation: a disk that stopped answering
   * must not hang the caller.
   */
  fun awaitDrained(timeoutMillis: Long) {
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    try {
      while (isEnabled && hasUnwritten() && System.nanoTime() < deadline) Thread.sleep(10L)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }

  private fun hasUnwritten(): Boolean = queuedChars.get() > 0

  private fun drainLoop() {
    val batch = ArrayList<LogRecord>(256)
    try {
      while (isEnabled) {
        batch += queue.take()
        // One blocking take, then up to 255 more without waiting: a batch holds at most 256
        // records.
        queue.drainTo(batch, 255)
        // Any write failure stops the sink for good; the loop exits because isEnabled is now
        // false.
        try { writeBatch(batch) } catch (t: Throwable) { disable("could not write ${file.path} (${t.message})") }
        batch.clear()
      }
    } catch (_: InterruptedException) {
      disable("the log writer was interrupted")
      Thread.currentThread().interrupt()
    }
  }

  private fun writeBatch(batch: List<LogRecord>) {
    var written = 0L
    for (record in batch) {
      if (record === CLEAR_RECORD) clearFiles()
      else DesktopLogFile.redact(record.text)?.let { file.append(record.timeMillis, record.threadName, it) }
      written += record.weight
    }
    // Reset before writing, so drops counted during this batch show up in the next notice.
    dropped.getAndSet(0).takeIf { it > 0 }
      ?.let { file.append(System.currentTimeMillis(), "vaultvpn-log", "W/DesktopLogFile: … $it lines dropped (the log queue was full)") }
    file.flush()
    file.rollOverIfFull()
    // Released only after flush and rollover, so awaitDrained returns once the bytes have reached
    // the file, not merely left the queue.
    queuedChars.addAndGet(-written)
  }

  /** Closes and deletes the log files on the writer thread. */
  private fun clearFiles() {
    file.close()
    deleteLogFiles(file.directory)
    // The next append reopens the file.
    file.reopenAfterClear = true
    pendingClears.decrementAndGet()
  }

  /** The one way the sink stops. Everything queued and unwritten is discarded first and the file
   * is closed. Any clear still waiting is honoured by deleting the files right here, since the
   * writer will not reach its marker. Takes the lifecycle lock [requestClear] counts the clear
   * under, so the execute-or-count choice cannot be made against a stop half-way through. */
  private fun disable(reason: String) {
    synchronized(lifecycleLock) {
      isEnabled = false
      queue.clear()
      // Zeroed so awaitDrained stops waiting on records that will never be written.
      queuedChars.set(0)
      file.close()
      if (pendingClears.getAndSet(0) > 0) deleteLogFiles(file.directory)
    }
    console.println("W/DesktopLogFile: file log stopped — $reason")
  }
}
