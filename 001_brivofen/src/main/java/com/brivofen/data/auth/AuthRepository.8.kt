package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper

import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.MutableStateFlow

class AuthRepository(
    private val accountAuthApi: AccountAuthApi,
    private val tokenManager: TokenManager,
    private val deviceInfoSource: DeviceInfoSource,
) {

    /**
     * Holds the device limit reported by the latest successful login; null means none is pending.
     */
    private val _pendingDeviceLimit = MutableStateFlow<AppError.Vpn.DeviceLimitExceeded?>(null)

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
                    httpStatus = response.status.value,
                    body = body,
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
}

/**
 * Translate the wire-shape [DeviceLimitPayload] block into the domain
 * [AppError.Vpn.DeviceLimitExceeded] error.
 */
fun DeviceLimitPayload.toDeviceLimitExceeded(): AppError.Vpn.DeviceLimitExceeded =
    AppError.Vpn.DeviceLimitExceeded(
        currentDevices = current ?: 0,
        maxDevices = max ?: 0,
        deviceId = deviceId.orEmpty(),
    )
