package com.brivofen.data.install

/**
 * Shared pairing-code validation for install-code input.
 */
object InstallCodeRules {
    /** Pairing QR deep link parts. */
    const val SCHEME = "https"
    const val HOST = "pairing.example"
    const val PATH_PREFIX = "/d/"
    /** Accepted install_code shape: letters, digits, '_' and '-', no whitespace. */
    val REGEX = Regex("^[A-Za-z0-9_\\-]+$")
    const val MAX_LEN = 512

    /** Length of a numeric pairing code. */
    const val NUMERIC_LENGTH = 6

    /**
     * Only fully numeric codes qualify as numeric pairing (e.g. 123001, 272603).
     * Whitespace is stripped before the check.
     */
    fun normalizeNumeric(candidate: String): String? {
        val stripped = candidate.filterNot { it.isWhitespace() }
        if (stripped.length != NUMERIC_LENGTH || !stripped.all { it in '0'..'9' }) return null
        return stripped
    }

    /** True when a deep link is a flat pairing URL (e.g. `https://pairing.example/d/123001`). */
    fun isPairingLink(scheme: String?, host: String?, path: String?): Boolean {
        // A null scheme or host never equals the constant, so the result is false.
        if (!scheme.equals(SCHEME, ignoreCase = true)) return false
        if (!host.equals(HOST, ignoreCase = true)) return false
        // A null path counts as empty and never matches the prefix.
        return (path ?: "").startsWith(PATH_PREFIX)
    }

    /**
     * Returns the normalized numeric code, or the input itself if it looks like
     * a real install_code, else null.
     */
    fun validate(candidate: String): String? {
        // Runs before the length and regex checks, so "123 001" is accepted as "123001" even
        // though its whitespace would fail REGEX.
        val numeric = normalizeNumeric(candidate)
        if (numeric != null) return numeric
        // Inputs over 512 characters are rejected before the regex runs.
        if (candidate.length > MAX_LEN) return null
        if (!REGEX.matches(candidate)) return null
        return candidate
    }
}
