package com.brivofen.util

import java.io.PrintStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Hands redacted lines to the rotating log file from a background thread.
 *
 * [offer] never writes to the file itself. The queue is bounded by *record count* and by *total
 * weight*: once either limit is reached, new records are counted and dropped. The count is reported
 * the next time a batch is written, so overflow is visible rather than silent.
 *
 * If a batch cannot be written, this sink disables the file log, clears the queue and records why on
 * the console.
 */
internal class LogSink(
    private val file: RotatingLogFile,
    private val console: PrintStream,
) {
    private val queue = ArrayBlockingQueue<LogRecord>(MAX_QUEUED_RECORDS)
    private val queuedChars = AtomicLong(0)
    private val dropped = AtomicLong(0)

    /** False once the sink has given up on the file log. */
    @Volatile
    var isEnabled = true
        private set

    /** Never blocks. Records beyond the queue's limits are counted and dropped. */
    fun offer(text: String) {
        if (!isEnabled || DesktopLogFile.isAlwaysDropped(text)) {
            return
        }
        // Text over 262,144 chars keeps only its first 262,144 chars, followed by a truncation
        // marker.
        val record = LogRecord(
            timeMillis = System.currentTimeMillis(),
            threadName = Thread.currentThread().name,
            text = text.let { if (it.length > MAX_RECORD_CHARS) "${it.take(MAX_RECORD_CHARS)} … [truncated]" else it },
        )
        // The weight is reserved before the record is queued, so hasUnwritten already counts it.
        // Each rejecting branch below gives it back. Concurrent offers can briefly push the total
        // past 4,194,304 chars before they back out.
        val weight = queuedChars.addAndGet(record.weight)
        when {
            weight > QUEUED_CHARS_LIMIT -> {
                queuedChars.addAndGet(-record.weight)
                dropped.incrementAndGet()
            }
            !queue.offer(record) -> {
                queuedChars.addAndGet(-record.weight)
                dropped.incrementAndGet()
            }
        }
    }

    /** Starts the single daemon thread that owns every write to [file]. */
    fun start() {
        Thread(::drainLoop, "vaultvpn-log").apply {
            // A daemon thread does not keep the process alive. Records still queued at exit are
            // lost unless awaitDrained ran first.
            isDaemon = true
            start()
        }
    }

    /**
     * Waits up to [timeoutMillis] for queued records to reach the disk. Records still queued after
     * that are not waited for.
     */
    fun awaitDrained(timeoutMillis: Long) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        try {
            while (isEnabled && hasUnwritten() && System.nanoTime() < deadline) {
                Thread.sleep(10)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * True while records are still queued or not yet flushed. `queuedChars` is decremented only
     * after the batch is flushed, so a record that the drain thread has already taken off the queue
     * but not yet flushed to disk still counts.
     */
    private fun hasUnwritten(): Boolean = queuedChars.get() > 0

    private fun drainLoop() {
        val batch = ArrayList<LogRecord>(WRITE_BATCH)
        try {
            while (isEnabled) {
                // take blocks until the first record arrives. drainTo then adds at most 255 more,
                // so a batch never holds more than 256.
                batch.add(queue.take())
                queue.drainTo(batch, WRITE_BATCH - 1)
                runCatching { writeBatch(batch) }.onFailure { failure ->
                    disable("could not write ${file.path} (${failure.message})")
                }
                // After a failure isEnabled is false, so the loop ends after this.
                batch.clear()
            }
        } catch (_: InterruptedException) {
            disable("the log writer was interrupted")
            Thread.currentThread().interrupt()
        }
    }

    private fun writeBatch(batch: List<LogRecord>) {
        var weight = 0L
        for (record in batch) {
            val redacted = DesktopLogFile.redact(record.text)
            if (redacted != null) {
                file.append(record.timeMillis, record.threadName, redacted)
            }
            weight += record.weight
        }
        // The count is read and reset in one step. Drops counted while this batch is being written
        // are reported with the next batch.
        val lost = dropped.getAndSet(0)
        if (lost > 0) {
            file.append(System.currentTimeMillis(), "vaultvpn-log", "W/DesktopLogFile: … $lost lines dropped (the log queue was full)")
        }
        file.flush()
        file.rollOverIfFull()
        // This is subtracted only after the flush, so awaitDrained waits until these records are
        // on disk. Records that redaction skipped still count here.
        queuedChars.addAndGet(-weight)
    }

    private fun disable(reason: String) {
        // This is set first so that offer stops queuing before the queue is emptied. Zeroing
        // queuedChars lets awaitDrained return.
        isEnabled = false
        queue.clear()
        queuedChars.set(0)
        file.close()
        console.println("W/DesktopLogFile: file log stopped — $reason")
    }

    private companion object {
        /** Records that may sit in the queue before new ones are dropped. */
        const val MAX_QUEUED_RECORDS = 4096

        /** Total weight of the queued records, in characters, before new ones are dropped. */
        const val QUEUED_CHARS_LIMIT = 4L * 1024 * 1024

        /** Records longer than this are truncated before queueing. */
        const val MAX_RECORD_CHARS = 256 * 1024

        /** Records written to disk per wakeup. */
        const val WRITE_BATCH = 256
    }
}
