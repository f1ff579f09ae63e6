/*
 * Supplies bearer tokens; onUnauthorized ignores failures from tokens no longer current, otherwise
 * revokes the scoped or session token.
 */
package com.brivofen.data.network.ktor

interface BearerTokenSource {

    fun currentToken(): String?

    fun isScoped(): Boolean

    fun onSessionRevoked()

    fun onScopedRevoked()

    suspend fun onUnauthorized(failedToken: String) {
        if (failedToken != currentToken()) return
        if (isScoped()) onScopedRevoked() else onSessionRevoked()
    }
}
