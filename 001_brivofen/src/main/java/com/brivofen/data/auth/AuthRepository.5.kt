package com.brivofen.data.auth

import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class AuthRepository(
    private val authApi: AuthApi,
    private val tokenManager: TokenManager,
) {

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
                        body = response.bodyAsText(),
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

}
