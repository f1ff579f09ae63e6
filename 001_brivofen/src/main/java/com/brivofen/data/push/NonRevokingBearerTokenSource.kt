package com.brivofen.data.push

import com.brivofen.data.network.ktor.BearerTokenSource

/**
 * Decorator over the real (session-revoking) [BearerTokenSource] used by
 * **guarded** push-family clients, whose 401 must NOT tear the user down with it.
 *
 * [currentToken] and [isScoped] delegate unchanged, so requests still
 * authenticate normally. Revocation is then neutralised from **both** sides:
 *  - inbound: [onUnauthorized] does nothing, so a 401 never propagates a revocation;
 *  - outbound: [onSessionRevoked] and [onScopedRevoked] do nothing, so no
 *    revocation callback can ever fire from a push-family call.
 */
class NonRevokingBearerTokenSource(
    private val delegate: BearerTokenSource,
) : BearerTokenSource {

    override fun currentToken(): String? = delegate.currentToken()

    /**
     * The delegate's handler is never called, so a 401 on a guarded client just fails that request
     * and leaves the session intact.
     */
    override suspend fun onUnauthorized(failedToken: String) = Unit

    /**
     * Scope still comes from the delegate; only revocation is disabled.
     */
    override fun isScoped(): Boolean = delegate.isScoped()

    override fun onSessionRevoked() = Unit

    override fun onScopedRevoked() = Unit
}
