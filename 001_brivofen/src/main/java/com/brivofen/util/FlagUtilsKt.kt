@file:JvmName("FlagUtilsKt")

package com.brivofen.util

/**
 * Converts a 2-letter ISO 3166-1 alpha-2 country code (case-insensitive) into the
 * corresponding Unicode flag emoji by mapping each letter to its regional-indicator
 * code point (`'A'` → U+1F1E6 … `'Z'` → U+1F1FF) and combining the two
 * supplementary-plane code points as UTF-16 surrogate pairs (the representation used
 * by a Kotlin/JVM [String]).
 *
 * Returns `""` when [countryCode] is not exactly two letters `A`–`Z` after uppercasing.
 */
fun countryCodeToFlag(countryCode: String): String {
    val upper = countryCode.uppercase()
    // The length check runs after uppercasing, so "us" is accepted while "U1" or "USA" returns "".
    if (upper.length != COUNTRY_CODE_LENGTH || !upper.all { it in 'A'..'Z' }) return ""

    val flag = StringBuilder()
    upper.forEach { letter ->
        // 'A' -> regional indicator A (U+1F1E6) ... 'Z' -> regional indicator Z (U+1F1FF).
        val indicator = REGIONAL_INDICATOR_BASE + (letter.code - 'A'.code)
        // Encode the supplementary-plane code point as a UTF-16 surrogate pair.
        val offset = indicator - SUPPLEMENTARY_PLANE_START
        // For 'A', the indicator is 0x1F1E6 and the offset is 0xF1E6. The high unit is 0xD800 +
        // 0x3C = 0xD83C and the low unit is 0xDC00 + 0x1E6 = 0xDDE6.
        flag.append((HIGH_SURROGATE_BASE + (offset shr SURROGATE_SHIFT)).toChar())
        flag.append((LOW_SURROGATE_BASE + (offset and LOW_SURROGATE_MASK)).toChar())
    }
    return flag.toString()
}

/**
 * Converts a flag emoji to its ISO code by mapping its first two code points back
 * from regional indicators to letters. Returns `""` if [emoji] has fewer than two
 * code points.
 */
fun flagEmojiToIsoCode(emoji: String): String {
    val codePoints = mutableListOf<Int>()
    var i = 0
    while (i < emoji.length) {
        val c = emoji[i]
        // Only a high surrogate directly followed by a low one is combined. An unpaired unit is
        // kept as its own code point.
        if (c.isHighSurrogate() && i + 1 < emoji.length && emoji[i + 1].isLowSurrogate()) {
            // This is the inverse of the encoding in countryCodeToFlag, so 0xD83C with 0xDDE6
            // decodes back to 0x1F1E6.
            codePoints.add(0x10000 + ((c.code - 0xD800) shl 10) + (emoji[i + 1].code - 0xDC00))
            i += 2
        } else {
            codePoints.add(c.code)
            i++
        }
    }
    // Only the first two code points are read, and any further ones are ignored.
    if (codePoints.size < 2) return ""
    val letter1 = 0x1F1E6
    val first = 'A' + (codePoints[0] - letter1)
    val second = 'A' + (codePoints[1] - letter1)
    return "$first$second"
}

private const val REGIONAL_INDICATOR_BASE = 0x1F1E6 // regional indicator 'A'

private const val COUNTRY_CODE_LENGTH = 2

private const val SUPPLEMENTARY_PLANE_START = 0x10000

private const val HIGH_SURROGATE_BASE = 0xD800

private const val LOW_SURROGATE_BASE = 0xDC00

private const val SURROGATE_SHIFT = 10

private const val LOW_SURROGATE_MASK = 0x3FF
