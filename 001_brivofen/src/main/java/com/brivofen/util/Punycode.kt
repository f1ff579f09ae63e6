package com.brivofen.util

import java.util.Locale

/**
 * RFC 3492 punycode encoder, used to turn Unicode host names into their ASCII form.
 */
object Punycode {

    /**
     * Converts a Unicode DNS host name into its ASCII form, encoding every non-ASCII label as
     * punycode. Returns null when a label (or the whole name) cannot be represented within the
     * DNS length limits, or when a label is empty or malformed.
     */
    fun toAsciiHost(host: String): String? {
        if (host.isEmpty()) return null
        // A single trailing dot is carried through untouched; every other empty label is rejected
        // by encodeLabel.
        val trailingDot = host.length > 1 && host[host.lastIndex].isLabelSeparator()
        val body = if (trailingDot) host.substring(0, host.lastIndex) else host
        // The ideographic, fullwidth and halfwidth full stops also separate labels, and the output
        // always joins with '.'. The return inside map leaves toAsciiHost.
        val labels = body.split('.', '\u3002', '\uFF0E', '\uFF61').map { label ->
            encodeLabel(label) ?: return null
        }
        val ascii = labels.joinToString(".")
        // The 253 limit is checked without the trailing dot.
        if (ascii.length > MAX_NAME_LENGTH) return null
        return if (trailingDot) "$ascii." else ascii
    }

    private fun encodeLabel(label: String): String? {
        if (label.isEmpty()) return null
        // Locale.ROOT keeps case folding independent of the default locale.
        val folded = label.lowercase(Locale.ROOT)
        // An all-ASCII label needs no encoding, only the length check.
        if (folded.all { it.code < ASCII_LIMIT }) {
            return folded.takeIf { it.length <= MAX_LABEL_LENGTH }
        }
        // A label that already carries the ACE prefix is not encoded a second time.
        if (folded.startsWith(ACE_PREFIX)) return null
        val codePoints = folded.toCodePoints() ?: return null
        // Every code point produces at least one output character, so more than 63 can never fit.
        // This check skips the encoding in that case.
        if (codePoints.size > MAX_LABEL_LENGTH) return null
        val ace = ACE_PREFIX + encode(codePoints)
        if (ace.length > MAX_LABEL_LENGTH) return null
        return ace
    }

    // --- RFC 3492 section 6.3 ---------------------------------------------------------------

    private fun encode(codePoints: List<Int>): String {
        val n: Int = INITIAL_N
        var delta = 0
        var bias: Int = INITIAL_BIAS

        // The basic (ASCII) code points are copied through first, followed by the delimiter.
        val output = StringBuilder(codePoints.size * OUTPUT_SIZE_HINT)
        // Basic code points keep their original order ahead of the delimiter.
        codePoints.forEach { code -> if (code < ASCII_LIMIT) output.append(code.toChar()) }
        val basicLength = output.length
        var handled = basicLength
        // There is no delimiter when the label has no basic code points.
        if (basicLength > 0) output.append(DELIMITER)

        var next = n
        while (handled < codePoints.size) {
            val target = smallestCodePointAtLeast(codePoints, next)
            // This skips every state below target. With at most 63 code points below 0x110000,
            // delta stays far below Int.MAX_VALUE.
            delta += (target - next) * (handled + 1)
            next = target

            for (code in codePoints) {
                if (code < next) delta++
                if (code == next) {
                    appendDelta(output, delta, bias)
                    // firstTime is true only for the first non-basic code point. adapt then
                    // divides by 700 instead of 2.
                    bias = adapt(delta, handled + 1, handled == basicLength)
                    delta = 0
                    handled++
                }
            }
            delta++
            next++
        }
        return output.toString()
    }

    private fun appendDelta(output: StringBuilder, delta: Int, bias: Int) {
        var q = delta
        var k = BASE
        while (true) {
            val t = threshold(k, bias)
            if (q < t) break
            output.append(encodeDigit(t + (q - t) % (BASE - t)))
            q = (q - t) / (BASE - t)
            k += BASE
        }
        output.append(encodeDigit(q))
    }

    private fun adapt(delta: Int, numPoints: Int, firstTime: Boolean): Int {
        // Example: delta 1400, one point, first time gives d = 2, then 4. The loop is skipped, and
        // the result is 35 * 4 / 42 = 3.
        var d = if (firstTime) delta / DAMP else delta / 2
        d += d / numPoints
        var k = 0
        // (36 - 1) * 26 / 2 = 455.
        while (d > ((BASE - TMIN) * TMAX) / 2) {
            d /= BASE - TMIN
            k += BASE
        }
        return k + (BASE - TMIN + 1) * d / (d + SKEW)
    }

    private fun threshold(k: Int, bias: Int): Int =
        when {
            // This clamps k - bias into 1..26.
            k <= bias -> TMIN
            k >= bias + TMAX -> TMAX
            else -> k - bias
        }

    /**
     * Values 0..25 map to 'a'..'z' and 26..35 map to '0'..'9'. For example, 27 gives '1'.
     */
    private fun encodeDigit(value: Int): Char =
        if (value < 26) ('a' + value) else ('0' + (value - DIGIT_OFFSET))

    private fun smallestCodePointAtLeast(codePoints: List<Int>, floor: Int): Int {
        var smallest = Int.MAX_VALUE
        // A code point at or above floor always exists here, because unhandled code points are
        // never below next.
        for (code in codePoints) if (code >= floor && code < smallest) smallest = code
        return smallest
    }

    private fun String.toCodePoints(): List<Int>? {
        val points = ArrayList<Int>(length)
        var index = 0
        while (index < length) {
            val unit = this[index]
            val pairs = unit.isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()
            if (pairs) {
                // Example: D83D DE00 gives (0x3D shl 10) + 0x200 + 0x10000 = 0x1F600.
                points += ((unit.code - HIGH_SURROGATE_START) shl SURROGATE_SHIFT) +
                    (this[index + 1].code - LOW_SURROGATE_START) + SUPPLEMENTARY_BASE
                index += 2
                continue
            }
            // A lone surrogate is not a valid character; the label is rejected.
            if (unit.isSurrogate()) return null
            points += unit.code
            index++
        }
        return points
    }

    private const val ACE_PREFIX = "xn--"
    private const val ASCII_LIMIT = 0x80
    private const val MAX_LABEL_LENGTH = 63
    private const val MAX_NAME_LENGTH = 253

    private fun Char.isLabelSeparator(): Boolean =
        this == '.' || this == '\u3002' || this == '\uFF0E' || this == '\uFF61'

    // RFC 3492 section 5 parameter values for punycode.
    private const val BASE = 36
    private const val TMIN = 1
    private const val TMAX = 26
    private const val SKEW = 38
    private const val DAMP = 700
    private const val INITIAL_BIAS = 72
    private const val INITIAL_N = 0x80
    private const val DELIMITER = '-'
    private const val DIGIT_OFFSET = 26
    // Initial output capacity per code point; only a size hint.
    private const val OUTPUT_SIZE_HINT = 2
    // UTF-16 surrogate ranges, used by toCodePoints.
    private const val HIGH_SURROGATE_START = 0xD800
    private const val HIGH_SURROGATE_END = 0xDBFF
    private const val LOW_SURROGATE_START = 0xDC00
    private const val LOW_SURROGATE_END = 0xDFFF
    private const val SUPPLEMENTARY_BASE = 0x10000
    private const val SURROGATE_SHIFT = 10
}
