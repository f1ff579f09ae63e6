package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.network.networkJson
import com.brivofen.data.push.PushRegistrationSink
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.flow.first

class AuthRepository(
    private val authApi: AuthApi,
    private val tokenManager: TokenManager,
    // Optional; when present it deregisters push before the account is deleted.
    private val pushRegistrations: PushRegistrationSink?,
) {

    /**
     * Returns the last account number remembered on this device,
     * or null if none is remembered.
     */
    suspend fun lastUsedAccountNumber(): String? = tokenManager.getAccountNumberHistory()

    suspend fun hasStoredAccountNumber(): Boolean = tokenManager.hasAccountNumberHistory()

    suspend fun forgetLastUsedAccountNumber() {
        tokenManager.clearAccountNumberHistory()
    }

    /**
     * Save authentication tokens directly.
     * A missing user id is replaced by a generated "browser_user_" id.
     */
    suspend fun saveDirectTokens(
        accessToken: String,
        userId: String?,
        accountType: AccountType = AccountType.REGULAR
    ): Result<Unit> = runCatchingCancellable {
        // Validate token format first
        if (!OpaqueTokens.isValid(accessToken)) {
            // Thrown before anything is stored, so an invalid token leaves saved state untouched
            // and surfaces as a failed Result.
            throw IllegalArgumentException("Invalid opaque token format")
        }
        val authResponse = AuthResponse(
            accessToken = accessToken,
            userId = userId ?: "browser_user_${Clock.System.now().toEpochMilliseconds()}",
            deviceId = tokenManager.getOrCreateDeviceId()
        )
        tokenManager.saveAuthTokens(authResponse)
        tokenManager.saveAccountType(accountType)
    }

    /**
     * Delete user account
     */
    suspend fun deleteAccount(): Result<Unit> = runCatchingCancellable {
        // Read before any tokens are cleared, because clearTokens below would leave no current
        // user to check the account type against.
        val snapshot = tokenManager.currentUser.first()
        val isAccountType = snapshot?.accountType == AccountType.ACCOUNT

        // Deregister push tokens before the auth token is invalidated.
        pushRegistrations?.unregisterBeforeSignOut()

        // Every failure path below calls cancelSigningOut, so a failed deletion never leaves this
        // mark set.
        tokenManager.markSigningOut()

        // Catching Throwable also undoes signing-out on cancellation, and rethrowing keeps the
        // original error.
        val response = try {
            authApi.deleteAccount()
        } catch (e: Throwable) {
            // If the call itself fails, abort signing-out so the session is not stranded.
            tokenManager.cancelSigningOut()
            pushRegistrations?.resumeAfterAbortedSignOut()
            throw e
        }
        if (response.status.isSuccess()) {
            tokenManager.clearTokens()
            // Forget the remembered account number for a real account so a
            // deleted account cannot show up as a sign-in chip.
            if (isAccountType) {
                tokenManager.clearAccountNumberHistory()
            }
        } else {
            // A non-success status is treated like a thrown call: the session and push
            // registration are restored before failing.
            tokenManager.cancelSigningOut()
            pushRegistrations?.resumeAfterAbortedSignOut()
            throw AppError.Network.ServerError(response.status.value, "Account deletion failed: ${response.status.value}")
        }
    }

    private fun parseLinkingRequired(errorBody: String): Throwable {
        return try {
            val json = networkJson
            val linkingResponse = json.decodeFromString<LinkingRequiredResponse>(errorBody)
            AuthException.LinkingRequired(
                email = linkingResponse.email,
                provider = linkingResponse.provider,
                linkingToken = linkingResponse.linkingToken,
                message = linkingResponse.message
            )
        } catch (_: Throwable) {
            // Any body that does not decode still yields a linking error, just without the email,
            // provider or token.
            Exception("Account linking required")
        }
    }
}
