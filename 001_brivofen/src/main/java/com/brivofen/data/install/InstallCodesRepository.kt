/*
 * Manages install codes: an owner creates, lists and revokes them through one API, and a new
 * device redeems a code through a public API to sign in. Every call runs inside withRetry and
 * runCatching, so failures come back as a failed Result rather than being thrown. Non-success
 * statuses become errors built from the status code, response body and Retry-After header. Redeem
 * validates the returned session before AuthRepository stores the token and account, and only then
 * loads the profile.
 */
package com.brivofen.data.install

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.network.throwIfNotSuccessful
import com.brivofen.data.network.withRetry
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class InstallCodesRepository(
    private val ownerApi: InstallCodesApi,
    private val redeemApi: InstallCodesPublicApi,
    private val authRepository: AuthRepository,
    private val deviceInfoSource: DeviceInfoSource,
) {
    /**
     * Creation allows a single attempt. A response without data fails the Result, so a success
     * always carries the created code.
     */
    suspend fun create(ttlSeconds: Int? = null): Result<InstallCodeCreatedData> = withRetry(maxAttempts = 1) {
        runCatching {
            val response = ownerApi.create(CreateInstallCodeRequest(ttlSeconds = ttlSeconds))
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
            }
            response.body<InstallCodeCreatedResponse>().data
                ?: throw IllegalStateException("Create install-code response has no data")
        }
    }

    suspend fun listActive(): Result<List<InstallCodeSummary>> = withRetry {
        runCatching {
            val response = ownerApi.listActive()
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
            }
            // A missing list in a successful response becomes an empty list, not an error.
            response.body<InstallCodeListResponse>().data.orEmpty()
        }
    }

    suspend fun revoke(id: String): Result<Unit> = withRetry {
        runCatching {
            val response = ownerApi.revoke(id)
            response.throwIfNotSuccessful()
            Unit
        }
    }

    suspend fun redeem(
        rawCode: String,
        deviceId: String,
        deviceName: String,
    ): Result<RedeemInstallCodeData> = withRetry(maxAttempts = 1) {
        runCatching {
            val deviceInfo = deviceInfoSource.current()
            val response = redeemApi.redeem(
                RedeemInstallCodeRequest(
                    code = rawCode,
                    deviceId = deviceId,
                    deviceName = deviceName,
                    deviceOs = deviceInfo.platform,
                    appVersion = deviceInfo.appVersion,
                ),
            )
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            val data = response.body<RedeemInstallCodeResponse>().data
                ?: throw IllegalStateException("Redeem response has no data")
            // Only a session type of exactly "full" is accepted, and any other value fails with
            // FullSessionRequired.
            if (data.sessionType != "full") {
                throw AppError.Install.FullSessionRequired
            }
            // The server must echo the device id that was sent; otherwise nothing is stored.
            if (data.deviceId != deviceId) {
                throw IllegalArgumentException("Device sign-in returned a different device")
            }
            // When userId is null, ownerUserId is used instead (null and 42 gives 42). A result of
            // 0 or below fails require, and the resulting IllegalArgumentException is captured in
            // the Result.
            val userId = data.userId ?: data.ownerUserId
            require(userId > 0L) { "Device sign-in returned no account" }
            // Storing the token and account is not interrupted by caller cancellation.
            withContext(NonCancellable) {
                authRepository.completeDeviceSignIn(data.token, userId, data.deviceId)
            }
            // The profile call's return value is not used, and the redeem data is what the caller
            // receives.
            authRepository.getUserProfile()
            data
        }
    }
}
