/*
 * Normalizes, validates and formats 16-digit account numbers; the validation, grouping and
 * last-four helpers expect already normalized input.
 */
package com.brivofen.data.auth

internal object AccountNumber {
    const val LENGTH = 16

    const val MAX_INPUT_LENGTH = 64

    const val GROUP_SIZE = 4

    const val GROUP_SEPARATOR = ' '

    private const val LAST4_LENGTH = 4

    private const val MASKED_PREFIX = "•••• •••• •••• "

    /**
     * Strips whitespace, hyphens, U+2010–U+2015 dashes and U+2212, so "1234-5678" becomes
     * "12345678".
     */
    fun normalize(raw: String): String = raw.filterNot {
        it.isWhitespace() || it == '-' || it in UNICODE_DASH_RANGE || it == MINUS_SIGN
    }

    /**
     * Requires exactly 16 ASCII digits with no leading zero; empty input fails the length check
     * before first() runs.
     */
    fun isValid(normalized: String): Boolean =
        normalized.length == LENGTH &&
            normalized.all { it in '0'..'9' } &&

            normalized.first() != '0'

    fun group(normalized: String): String =
        normalized.chunked(GROUP_SIZE).joinToString(GROUP_SEPARATOR.toString())

    fun last4(normalized: String): String =
        if (normalized.length >= LAST4_LENGTH) normalized.takeLast(LAST4_LENGTH) else ""

    fun maskedLast4(last4: String): String = MASKED_PREFIX + last4

    private val UNICODE_DASH_RANGE = '\u2010'..'\u2015'

    private const val MINUS_SIGN = '−' // U+2212
}
