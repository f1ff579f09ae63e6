/*
 * LinkingRequired carries the email, provider and linking token for callers to act on.
 */
package com.brivofen.data.auth

sealed class AuthException(message: String) : Exception(message) {
    data class LinkingRequired(
        val email: String,
        val provider: String,
        val linkingToken: String,
        override val message: String,
    ) : AuthException(message)
}
