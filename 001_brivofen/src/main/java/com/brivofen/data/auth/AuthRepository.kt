package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.push.PushRegistrationSink
import com.brivofen.data.subscription.Tier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import com.brivofen.data.network.throwIfNotSuccessful
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.runCatchingCancellable
import kotlin.time.Clock

/**
 * Every token-derived flow below is fetched from tokenManager once, while this class is
 * constructed, so tokenManager must be able to supply them by then.
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val accountAuthApi: AccountAuthApi,
    private val tokenManager: TokenManager,
    private val deviceInfoSource: DeviceInfoSource,
    // Optional push registration sink; null when none is provided.
    private val pushRegistrations: PushRegistrationSink? = null,
    private val sessionCheck: SessionCheckRoutes,
    private val accountCreationKeys: AccountCreationKeyStore,
) {
    /**
     * While this is false, checkSession never tries the tunnel bypass.
     */
    val isLoggedIn: StateFlow<Boolean> = tokenManager.isLoggedIn()
    val isTokenCacheReady: StateFlow<Boolean> = tokenManager.isCacheInitialized()
    val isScoped: StateFlow<Boolean> = tokenManager.isScoped()
    val ownerUserId: StateFlow<Long?> = tokenManager.getOwnerUserId()
    val currentUser: Flow<UserInfo?> = tokenManager.currentUser
    val sessionLifecycle: Flow<Boolean> = tokenManager.getSessionLifecycle()
    val pendingLogoutReason: StateFlow<LogoutReason?> = tokenManager.getPendingLogoutReason()

    // Current subscription tier; starts as Tier.Free.
    private val _tier = MutableStateFlow<Tier>(Tier.Free)

    // Whether the tier has been confirmed; starts false.
    private val _tierConfirmed = MutableStateFlow(false)

    // Non-null while a device-limit error is waiting to be shown.
    private val _pendingDeviceLimit = MutableStateFlow<AppError.Vpn.DeviceLimitExceeded?>(null)
    /**
     * Read-only view; only this class can set or clear the pending error, and likewise tier and
     * tierConfirmed below.
     */
    val pendingDeviceLimit: StateFlow<AppError.Vpn.DeviceLimitExceeded?> =
        _pendingDeviceLimit.asStateFlow()

    val tier: StateFlow<Tier> = _tier.asStateFlow()

    val tierConfirmed: StateFlow<Boolean> = _tierConfirmed.asStateFlow()

    // Loads the signed-in user's profile and saves it together with the
    // subscription tier, failing if the session changes along the way.
    suspend fun getUserProfile(): Result<UserProfile> = withAuthRetry {
        runCatchingCancellable {
            // Captured before the request, so later steps can detect a session change.
            val requestedToken = tokenManager.getAccessTokenSync()
            val response = authApi.getUserProfile()
            if (!response.status.isSuccess()) {
                // Read as text, since an error body need not match MeApiResponse.
                val body = response.bodyAsText()
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    body,
                    response.headers[HttpHeaders.RetryAfter],
                )
            }
            val data = response.body<MeApiResponse>().data
                ?: error("Profile response has no data")
            // Checked again after the response, so a profile fetched under a token that was since
            // replaced or cleared is never confirmed or saved.
            check(requestedToken == tokenManager.getAccessTokenSync()) { "Session changed while loading profile" }
            // A null token is never confirmed, even for a full session.
            if (data.sessionType == "full" && requestedToken != null) {
                tokenManager.confirmFullSession(requestedToken)
            }
            val profile = data.toUserProfile()
            val saved = tokenManager.saveUserProfile(profile, requestedToken) {
                _tier.value = tierFromString(data.subscriptionTier)
                _tierConfirmed.value = true
            }
            check(saved) { "Session changed while saving profile" }
            profile
        }
    }

    // Asks the gateway for the tier; if it gave no answer (a failure that is not an AppError)
    // while the user is signed in, asks again through the tunnel bypass.
    suspend fun checkSession(): Result<Tier?> {
        val mainResult = askGateway(sessionCheck.api)
        val bypass = sessionCheck.tunnelBypass
        val exception = mainResult.exceptionOrNull()
        val gatewayFailed = exception != null && exception !is AppError
        // A failure that is an AppError means the gateway did answer, so it is returned without a
        // second try.
        if (bypass == null || !gatewayFailed || !isLoggedIn.value) return mainResult
        return askGateway(bypass)
    }

    private suspend fun askGateway(authApi: AuthApi): Result<Tier?> =
        try {
            val response = authApi.getUserProfile()
            response.throwIfNotSuccessful()
            val meResult: Result<MeApiResponse> =
                if (response.status.isSuccess()) {
                    try {
                        Result.success(response.body<MeApiResponse>())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                } else {
                    // Non-success replies carry the status, body text and Retry-After header into
                    // ErrorMapper.
                    val body = response.bodyAsText()
                    Result.failure(
                        ErrorMapper.fromApiResponse(
                            response.status.value,
                            body,
                            response.headers["Retry-After"]
                        )
                    )
                }
            // An unreadable profile yields no tier rather than a failure.
            val subscriptionTier: String? = meResult.getOrNull()?.data?.subscriptionTier
            Result.success(subscriptionTier?.let { tierFromString(it) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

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
            AuthResponse(token = token, userId = newId, deviceId = deviceId),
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

    fun consumeLogoutReason(reason: LogoutReason) {
        tokenManager.consumeLogoutReason(reason)
    }

    /**
     * Returns whether the token manager currently holds valid tokens.
     */
    suspend fun hasValidTokens(): Boolean =
        tokenManager.hasValidTokens()

    /**
     * 401 and 429 become typed SessionTokenException values; any other non-2xx status goes through
     * ErrorMapper with the Retry-After header.
     */
    suspend fun getSessionToken(): Result<String> {
        return try {
            val response = authApi.createWebSessionToken()

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    throw SessionTokenException.Unauthorized

                response.status == HttpStatusCode.TooManyRequests ->
                    throw SessionTokenException.RateLimit

                response.status.isSuccess() -> {
                    val wrapper = response.body<WebSessionTokenResponse>()
                    // A false success flag or a missing data or token throws
                    // IllegalStateException, which the catch below returns as a failure.
                    val token = wrapper
                        .takeIf { it.success }
                        ?.data
                        ?.sessionToken
                        ?: error("Failed to get session token: ${response.status.value}")
                    Result.success(token)
                }

                else -> {
                    throw ErrorMapper.fromApiResponse(
                        httpCode = response.status.value,
                        errorBody = response.bodyAsText(),
                        retryAfterHeader = response.headers["Retry-After"],
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a failed
            // Result.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun exchangeCodeForTokens(authCode: String, codeVerifier: String): Result<AuthResponse> =
        withAuthRetry {
            try {
                val response = authApi.exchangeCode(
                    ExchangeCodeRequest(
                        code = authCode, codeVerifier = codeVerifier,
                        redirectUri = "brivofen://auth/callback", deviceInfo = deviceInfoSource.current(),
                    )
                )
                // 409 means device linking is required; the body describes the linking error.
                if (response.status == HttpStatusCode.Conflict) {
                    // This check must run before the generic one below, because 409 is not a
                    // success status and would otherwise go through ErrorMapper.
                    throw parseLinkingRequired(response.bodyAsText())
                }
                if (!response.status.isSuccess()) {
                    // Retry-After is passed as null when the header is absent.
                    throw ErrorMapper.fromApiResponse(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
                }
                // A success response with no data fails here and is returned as Result.failure by
                // the catch below.
                val data = response.body<AuthApiResponse>().data ?: error("Token exchange returned no data")
                val authResponse = AuthResponse(
                    token    = data.tokens.token,
                    // Fall back to user.userId when the tokens carry no userId.
                    userId   = (data.tokens.userId ?: data.user.userId).toString(),
                    // Reuse the persisted deviceId if the server didn't assign one.
                    deviceId = data.tokens.deviceId ?: tokenManager.getOrCreateDeviceId(),
                )
                tokenManager.saveAuthTokens(authResponse)
                tokenManager.saveUserEmail(data.user.email)
                tokenManager.saveAccountType(AccountType.GOOGLE)

                // Publish the device limit reported with the tokens, or clear it.
                _pendingDeviceLimit.value = data.tokens.deviceLimit?.toDeviceLimitExceeded()
                return@withAuthRetry Result.success(authResponse)
            } catch (e: CancellationException) {
                // Rethrow cancellation so the coroutine still cancels instead of turning it into a
                // Result.failure value.
                throw e
            } catch (e: Throwable) {
                // Errors thrown above, including the mapped and linking errors, are returned as
                // values rather than thrown.
                return@withAuthRetry Result.failure(e)
            }
        }

    /**
     * Asks the backend to create a new account for the current device.
     *
     * Tokens are only kept when they pass [OpaqueTokens.isValid].
     * Cancellation is rethrown; any other failure is returned as a failed [Result].
     */
    suspend fun createAccountNumberAccount(): Result<CreatedAccount> {
        return try {
            // The same key is sent on every try until an account comes back, so a retried
            // request cannot create a second account.
            val response = accountAuthApi.createAccount(
                AccountCreateRequest(deviceInfoSource.current()),
                accountCreationKeys.currentOrNew(),
            )
            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                // The raw Retry-After header is passed on unparsed, and may be null.
                throw ErrorMapper.fromApiResponse(response.status.value, body, response.headers["Retry-After"])
            }

            val data = response.body<AccountAuthApiResponse>().data
                ?: error("Account creation returned no data")
            // A blank account number counts as missing and turns the whole call into a failure.
            val accountNumber = data.accountNumber?.takeIf { it.isNotBlank() }
                ?: error("Missing account number in response")
            // Tokens that fail validation are dropped rather than failing the call, so
            // completeAccountCreation falls back to logging in with the account number.
            val tokens = data.tokens?.takeIf { OpaqueTokens.isValid(it.token) }
            accountCreationKeys.clear()

            Result.success(
                CreatedAccount(
                    accountNumber = accountNumber,
                    tokens = tokens,
                    userId = data.user?.userId
                )
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating; this catch has to come before
            // the Throwable catch or cancellation would be turned into a failed Result.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Signs the user in after account creation: persists the tokens returned by
     * [createAccountNumberAccount] if there are any, otherwise logs in with the
     * account number.
     */
    suspend fun completeAccountCreation(account: CreatedAccount): Result<Unit> {
        val tokens = account.tokens
            ?: return loginWithAccountNumber(account.accountNumber)
        return try {
            val normalized = AccountNumber.normalize(account.accountNumber)
            persistAccountSession(tokens, normalized, account.userId)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Account-number sign-in against the backend.
     *
     * - Input is normalised via [AccountNumber.normalize] before any network call. Input that
     *   fails [AccountNumber.isValid] fails locally with [AppError.Auth.InvalidAccountNumber].
     * - The request carries the normalised number plus [deviceInfoSource]'s current device info.
     * - A non-success HTTP status is mapped via [ErrorMapper.fromApiResponse].
     * - A response without data or tokens, or with a malformed token, fails the login.
     * - On success the session is persisted via [persistAccountSession].
     */
    suspend fun loginWithAccountNumber(rawInput: String): Result<Unit> {
        val normalized = AccountNumber.normalize(rawInput)
        // An invalid number is rejected before any request is sent.
        if (!AccountNumber.isValid(normalized)) {
            return Result.failure(AppError.Auth.InvalidAccountNumber)
        }
        return runCatchingCancellable {
            val response = accountAuthApi.login(
                AccountLoginRequest(
                    accountNumber = normalized,
                    deviceInfo = deviceInfoSource.current(),
                ),
            )
            if (!response.status.isSuccess()) {
                // The error body is read as text only on failure, because it need not match
                // AccountAuthApiResponse.
                val body = response.bodyAsText()
                throw ErrorMapper.fromApiResponse(
                    httpCode = response.status.value,
                    errorBody = body,
                    retryAfterHeader = response.headers["Retry-After"],
                )
            }
            val apiResponse = response.body<AccountAuthApiResponse>()
            val data = apiResponse.data ?: error("Account login returned no data")
            val tokens = data.tokens ?: error("Account login returned no tokens")
            // The token is checked before anything is persisted, so a malformed token never
            // replaces a stored session.
            if (!OpaqueTokens.isValid(tokens.token)) {
                error("Account login returned a malformed token")
            }
            persistAccountSession(
                tokens = tokens,
                accountNumber = normalized,
                fallbackUserId = data.user?.userId,
            )
        }
    }

    /**
     * Stores the auth tokens, account type and account number, then updates [_pendingDeviceLimit]
     * from the device-limit block in [tokens].
     */
    private suspend fun persistAccountSession(
        tokens: TokenPair,
        accountNumber: String,
        fallbackUserId: Long?,
    ) {
        // userId precedence is tokens.userId, then data.user.userId, then "". For example, a null
        // tokens.userId with fallback 42 stores "42".
        val authResponse = AuthResponse(
            token = tokens.token,
            userId = tokens.userId?.toString() ?: fallbackUserId?.toString().orEmpty(),
            deviceId = tokens.deviceId ?: tokenManager.getOrCreateDeviceId(),
        )
        tokenManager.saveAuthTokens(authResponse)
        // Persist the last-4 for display plus the full value in the account-number history.
        tokenManager.saveAccountType(AccountType.ACCOUNT)
        tokenManager.saveAccountNumberLast4(AccountNumber.last4(accountNumber))
        tokenManager.saveAccountNumberHistory(accountNumber)
        // Always reset the device-limit slot — null when the response carries no device limit.
        _pendingDeviceLimit.value = tokens.deviceLimit?.toDeviceLimitExceeded()
    }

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
            token = accessToken,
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
