package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.throwIfNotSuccessful
import com.brivofen.data.subscription.Tier
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthRepository(
    private val sessionCheck: SessionCheckRoutes
) {

    private val _tier = MutableStateFlow(Tier.FREE)
    val tier: StateFlow<Tier> = _tier.asStateFlow()

    /**
     * While this is false, checkSession never tries the tunnel bypass.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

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

}
