/*
 * Turns a raw identifier into a short, stable pseudonym: a salted sha256 digest whose first six
 * bytes become twelve lowercase hex characters.
 */
package com.brivofen.data.diagnostics

import com.brivofen.data.auth.web.sha256

object DiagnosticIds {
    private const val SALT = "vaultvpn-diagnostics-v1:"
    private const val HASH_BYTES = 6
    private const val HEX = "0123456789abcdef"
    private const val NIBBLE_BITS = 4
    private const val NIBBLE_MASK = 15
    private const val BYTE_MASK = 255

    fun pseudonymize(value: String?): String? {
        // Null, empty or whitespace-only input yields null; other input is trimmed first, so
        // surrounding spaces don't change the pseudonym.
        if (value.isNullOrBlank()) {
            return null
        }
        val digest = sha256((SALT + value.trim()).encodeToByteArray())
        val builder = StringBuilder(HASH_BYTES * 2)
        digest.take(HASH_BYTES).forEach { byte ->
            val unsigned = byte.toInt() and BYTE_MASK
            builder.append(HEX[unsigned shr NIBBLE_BITS])
            builder.append(HEX[unsigned and NIBBLE_MASK])
        }
        return builder.toString()
    }
}
