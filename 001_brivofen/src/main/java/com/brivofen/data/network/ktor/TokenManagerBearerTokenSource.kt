/*
 * Adapts TokenManager to the bearer-auth contract: reads the current access token and scope flag
 * synchronously, and on either revocation emits a logout reason before clearing stored tokens.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.auth.LogoutReason
import com.brivofen.data.auth.TokenManager

/**
 * Default [BearerTokenSource] backed by [TokenManager].
 */
class TokenManagerBearerTokenSource(
    private val tokenManager: TokenManager,
) : BearerTokenSource {
    override fun currentToken(): String? = tokenManager.getAccessTokenSync()
    override fun isScoped(): Boolean = tokenManager.isScopedSync()
    // The logout reason is emitted before the tokens are cleared.
    override fun onSessionRevoked() {
        tokenManager.emitLogoutReason(LogoutReason.SESSION_REVOKED)
        tokenManager.clearTokensSync()
    }
    override fun onScopedRevoked() {
        tokenManager.emitLogoutReason(LogoutReason.SCOPED_REVOKED)
        tokenManager.clearTokensSync()
    }
    /**
     * Forwards the exact token that drew the 401 rather than rereading the current one.
     */
    override suspend fun onUnauthorized(failedToken: String) {
        tokenManager.revokeSessionIfCurrent(failedToken)
    }
}
