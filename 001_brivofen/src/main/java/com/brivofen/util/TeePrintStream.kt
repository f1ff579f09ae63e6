package com.brivofen.util

import java.io.PrintStream

/**
 * `System.out`/`System.err` replacement that writes everything through to the original stream and
 * hands each complete line to the [LogSink], splitting on `\n`.
 */
internal class TeePrintStream(private val original: PrintStream, private val sink: LogSink) :
    PrintStream(original, true) {
    private val pending = ThreadLocal<StringBuilder>()

    override fun print(s: String?) {
        val text = s ?: "null"
        // One lock covers both writes, so across threads the console and the sink receive each
        // call's text in the same order.
        synchronized(this) {
            original.print(text)
            appendFragment(text)
        }
    }

    /**
     * Kotlin's toString on a null receiver gives "null".
     */
    override fun print(obj: Any?) = print(obj.toString())

    override fun println() {
        synchronized(this) {
            original.println()
            completeRecord("")
        }
    }

    override fun println(x: String?) {
        val line = x ?: "null"
        synchronized(this) {
            original.println(line)
            completeRecord(line)
        }
    }

    override fun println(x: Any?) = println(x.toString())

    private fun appendFragment(text: String) {
        // One builder per thread. A single shared builder would let print(a);print(b) from two
        // threads splice into a corrupted record.
        val buffer = pending.get() ?: StringBuilder().also { pending.set(it) }
        buffer.append(text)
        // Everything up to the last newline goes out as one record. For example, "a\nb\nc" offers
        // "a\nb" and keeps "c".
        val lineBreak = buffer.lastIndexOf("\n")
        if (lineBreak >= 0) {
            sink.offer(buffer.substring(0, lineBreak))
            buffer.delete(0, lineBreak + 1)
        } else if (buffer.length > MAX_PENDING_CHARS) {
            // A producer that never writes a newline would otherwise grow this one builder without
            // bound.
            sink.offer(buffer.toString())
            buffer.setLength(0)
        }
    }

    private fun completeRecord(text: String) {
        val buffer = pending.get()
        // When nothing is pending, println() on its own offers an empty record.
        if (buffer === null || buffer.isEmpty()) {
            sink.offer(text)
        } else {
            sink.offer(buffer.append(text).toString())
            buffer.setLength(0)
        }
    }

    private companion object {
        /** Unterminated text held per thread before it is handed to the sink anyway. */
        const val MAX_PENDING_CHARS = 64 * 1024
    }
}
