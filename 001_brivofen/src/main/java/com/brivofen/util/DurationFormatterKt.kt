@file:JvmName("DurationFormatterKt")

package com.brivofen.util

/** Pads a countdown field to two digits with leading zeros. */
private fun Long.twoDigits(): String = toString().padStart(2, '0')

/** Renders a countdown of total seconds: `HH:MM:SS` with hours, `MM:SS` otherwise. */
fun Long.formatDuration(): String {
    // For example, 3725 gives "01:02:05" and 125 gives "02:05". Hours are not capped, so 360000
    // gives "100:00:00".
    val hours = this / SECONDS_PER_HOUR
    val minutes = (this % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE
    val seconds = this % SECONDS_PER_MINUTE
    return if (hours > 0) {
        "${hours.twoDigits()}:${minutes.twoDigits()}:${seconds.twoDigits()}"
    } else {
        "${minutes.twoDigits()}:${seconds.twoDigits()}"
    }
}

/** Renders a countdown of total seconds strictly as `HH:MM:SS`. */
fun Long.formatDurationHms(): String {
    // Hours are always shown, so 125 gives "00:02:05".
    val hours = this / SECONDS_PER_HOUR
    val minutes = (this % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE
    val seconds = this % SECONDS_PER_MINUTE
    return "${hours.twoDigits()}:${minutes.twoDigits()}:${seconds.twoDigits()}"
}

private const val SECONDS_PER_HOUR = 3600L

private const val SECONDS_PER_MINUTE = 60L

private const val TWO_DIGITS = 2
