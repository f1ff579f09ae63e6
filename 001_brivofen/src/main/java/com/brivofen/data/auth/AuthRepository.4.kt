package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.push.PushRegistrationSink
import com.brivofen.data.subscription.Tier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AuthRepository
    constructor(
        private val authApi: AuthApi,
        private val tokenManager: TokenManager,
        // Optional; when present, logout releases this device's push
        // registration before the sign-out request drops the credentials it
        // authenticates with.
        private val pushRegistrations: PushRegistrationSink? = null,
    ) {
        val isLoggedIn: StateFlow<Boolean>
        private val currentUser: Flow<UserInfo?>
        private val _tier = MutableStateFlow<Tier>(Tier.Free)
        private val _tierConfirmed = MutableStateFlow(false)
        private val _pendingDeviceLimit = MutableStateFlow<AppError.Vpn.DeviceLimitExceeded?>(null)

        /**
         * Resets per-session state whenever a session ends, whether through
         * an explicit [logout] or a sign-out noticed by [watchSession].
         */
        internal fun forgetSession() {
            _tier.value = Tier.Free
            _tierConfirmed.value = false
            _pendingDeviceLimit.value = null
        }

        suspend fun logout(
            logoutAllDevices: Boolean = false,
            wipeDeviceId: Boolean = false,
        ) {
            // Mark the session ending first, then release this device's push
            // registration while the tokens are still valid.
            tokenManager.markSigningOut()
            pushRegistrations?.unregisterBeforeSignOut()
            runCatching { authApi.logout(LogoutRequest(logoutAllDevices)) }
                .onFailure { if (it is CancellationException) throw it }
            // Cleared only after the server logout, which needs these credentials.
            tokenManager.clearTokens()
            forgetSession()
            // Optional deep reset: also forget this device's id.
            if (wipeDeviceId) tokenManager.resetDeviceId()
        }

        /** Resets session state once a session that was seen ends. */
        fun watchSession(scope: CoroutineScope) {
            scope.launch {
                // Local to this collector, so a logged-out value before any login never resets
                // state. Repeated logged-out values reset only once.
                var sessionSeen = false
                isLoggedIn.collect { loggedIn ->
                    if (loggedIn) {
                        sessionSeen = true
                    } else if (sessionSeen) {
                        sessionSeen = false
                        forgetSession()
                    }
                }
            }
        }

        /** Releases this device's push registration while its tokens are still valid. */
        suspend fun releasePushRegistration() {
            pushRegistrations?.unregisterBeforeSignOut()
        }

        /**
         * Completes a device-auth sign-in: withdraws this device's push
         * registration while its credentials are valid, clears the prior
         * account's number history on an account switch, revokes the previous
         * account's live session when the new one differs, saves the
         * freshly-issued tokens, then cancels sign-out if a session was revoked.
         */
        suspend fun completeDeviceSignIn(
            token: String,
            userId: Long,
            deviceId: String,
        ) {
            // A malformed token is rejected here, before any side effect
            // (push release, history clear, session revoke, saved tokens) runs.
            check(OpaqueTokens.isValid(token)) { "Device sign-in returned a malformed token" }
            // Stored user ids are strings. 42L becomes "42" for the comparison and the saved
            // response.
            val newId = userId.toString()
            releasePushRegistration()
            // On an account switch the cached number history belongs to the
            // previous account and must not leak into the new one. Read before
            // the new tokens are saved, so it reflects the prior account.
            val accountChanged = currentUser.first()?.userId != newId
            if (accountChanged) tokenManager.clearAccountNumberHistory()
            // Short-circuits, so a same-account sign-in never revokes anything.
            val revokedPrevious = accountChanged && revokeReplacedSession(token)
            tokenManager.saveAuthTokens(
                AuthResponse(accessToken = token, userId = newId, deviceId = deviceId),
            ) { forgetSession() }
            // The sign-out mark from the revoke stays set until the new tokens are saved, and is
            // lifted only when a revoke actually ran.
            if (revokedPrevious) tokenManager.cancelSigningOut()
        }

        /**
         * Revokes a *different* account's live session before its tokens are
         * replaced, so sign-in as a second account first logs the previous one
         * out. A no-op when there's no prior session or the token is unchanged.
         * Best-effort and time-bounded: the revoke result is ignored.
         *
         * @return true when a replaced session was revoked and
         *   logout-in-flight set — the caller must then [tokenManager.cancelSigningOut]
         *   after saving the new tokens.
         */
        private suspend fun revokeReplacedSession(newToken: String): Boolean {
            val oldToken = tokenManager.getAccessTokenSync()
            // With no prior token or an unchanged one, no sign-out mark is set, so the caller has
            // nothing to cancel.
            if (oldToken.isNullOrEmpty() || oldToken == newToken) return false
            tokenManager.markSigningOut()
            // The result is discarded even on timeout. True is still returned because the sign-out
            // mark above is already set and only the caller can lift it.
            withTimeoutOrNull(REVOKE_TIMEOUT_MS) {
                runCatchingCancellable { authApi.logout(LogoutRequest(logoutAllDevices = false)) }
            }
            return true
        }

        /** Drops the pending device-limit prompt. */
        fun clearPendingDeviceLimit() {
            _pendingDeviceLimit.value = null
        }

        companion object {
            // Bounds the revoke so sign-in can't hang on a dead network.
            private const val REVOKE_TIMEOUT_MS = 5_000L
        }
    }
