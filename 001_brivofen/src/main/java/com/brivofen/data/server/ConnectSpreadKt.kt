@file:JvmName("ConnectSpreadKt")

package com.brivofen.data.server

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Fixed-point double → "x.`digits`" string (no String.format / locale).
 * Rounds to `digits` decimals.
 */
@Suppress("MagicNumber") // digit-count math is inherently literal; naming it is noise
internal fun fixed(
    value: Double,
    digits: Int,
): String {
    var scale = 1
    repeat(digits) { scale *= 10 }
    // Example: fixed(0.05, 2) scales to 5, giving whole 0 and frac "05", so "0.05".
    val scaled = (value * scale).roundToInt()
    val sign = if (scaled < 0) "-" else ""
    val whole = abs(scaled) / scale
    val frac = (abs(scaled) % scale).toString().padStart(digits, '0')
    return "$sign$whole.$frac"
}
