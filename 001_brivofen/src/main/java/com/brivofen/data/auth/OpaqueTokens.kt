package com.brivofen.data.auth

/**
 * Client-side opaque token format check.
 */
object OpaqueTokens {
    /**
     * Whole string must match: bcg_live_ or bcg_test_, then exactly 22 ASCII alphanumerics.
     */
    private val PATTERN = Regex("^bcg_(live|test)_[A-Za-z0-9]{22}$")

    fun isValid(token: String): Boolean = PATTERN.matches(token)
}
