package com.brivofen.data.auth

import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class AuthRepository(
    private val authApi: AuthApi,
    private val tokenManager: TokenManager,
) {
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

}
