/*
 * Cleans raw device names into single-spaced printable ASCII, at most MAX_LENGTH characters.
 */
package com.brivofen.data.network.ktor

object DeviceNames {

    fun sanitize(raw: String?, fallback: String): String {
        val normalized = NON_PRINTABLE_ASCII
            .replace(raw.orEmpty(), " ")
            .replace(MULTIPLE_WHITESPACE, " ")
            .trim()
            .ifEmpty { fallback }
        return if (normalized.length <= MAX_LENGTH) normalized else normalized.substring(0, MAX_LENGTH)
    }

    /** Longest device name that [sanitize] returns. */
    const val MAX_LENGTH = 64

    private val NON_PRINTABLE_ASCII = Regex("[^\\x20-\\x7E]")

    private val MULTIPLE_WHITESPACE = Regex("\\s+")
}
