package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class AuthRepository(
    private val authApi: AuthApi,
    private val tokenManager: TokenManager,
    private val deviceInfoSource: DeviceInfoSource,
) {

    /**
     * Holds the device limit reported by the backend with the last token exchange,
     * or null when none was reported.
     */
    private val _pendingDeviceLimit = MutableStateFlow<AppError.Vpn.DeviceLimitExceeded?>(null)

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
}
