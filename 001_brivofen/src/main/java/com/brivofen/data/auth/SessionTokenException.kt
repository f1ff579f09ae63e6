/*
 * Two singleton failures, unauthorized and rate limit, that a when expression can match
 * exhaustively.
 */
package com.brivofen.data.auth

sealed class SessionTokenException : Exception() {
    data object Unauthorized : SessionTokenException()
    data object RateLimit : SessionTokenException()
}
