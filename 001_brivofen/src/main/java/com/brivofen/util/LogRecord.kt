package com.brivofen.util

/** One captured line of text with its capture time and the capturing thread's name. */
internal class LogRecord(val timeMillis: Long, val threadName: String, val text: String) {
    /** The record's text length plus one, for its line break. */
    val weight: Long
        get() = text.length.toLong() + 1L
}
