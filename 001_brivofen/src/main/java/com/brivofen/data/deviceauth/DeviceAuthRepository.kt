package com.brivofen.data.deviceauth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.network.retryAfterSeconds
import com.brivofen.data.network.withRetry
import com.brivofen.data.network.proxy.ApiEndpointResolver
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sign-in-by-code flow: mints a code for the QR screen, polls it, and applies the resulting
 * session in one of two ways:
 *
 *  - **Full** (`"full"`): routed through [AuthRepository.completeDeviceSignIn].
 *  - **Scoped** (anything else): persisted via [TokenManager.persistScopedSession].
 */
class DeviceAuthRepository(
    private val api: DeviceAuthApi,
    private val authRepository: AuthRepository,
    private val tokenManager: TokenManager,
    private val deviceInfoSource: DeviceInfoSource,
    private val apiEndpointResolver: ApiEndpointResolver,
) {
    // Last successfully minted code, reused by mints that follow within MINT_REUSE_WINDOW. The
    // lock serializes concurrent mints — one request wins the slot, the rest return the cached code.
    private val mintMutex = Mutex()
    private var cachedMint: CachedMint? = null

    /**
     * Mints a fresh sign-in code, or returns the cached one if it was minted within
     * [MINT_REUSE_WINDOW]. The request runs through [withRetry]. A `429` fails with
     * [AppError.Network.RateLimited] and a `503` with [AppError.Network.RateLimitUnavailable].
     */
    suspend fun mintCode(): Result<DeviceAuthCodeData> =
        mintMutex.withLock {
            // The check runs under the lock, so callers that waited behind a mint get the code it
            // just stored. With a mint at 0s, a call at 3s returns that code, and a call at 4s or
            // later mints a new one.
            cachedMint?.let { cached ->
                if (cached.at.elapsedNow() < MINT_REUSE_WINDOW) return@withLock Result.success(cached.data)
            }
            withRetry(maxAttempts = 1) {
                runCatching {
                    val response = api.mintCode(DeviceAuthCodeRequest(deviceInfoSource.current()))
                    when {
                        // 429 and 503 are checked before the generic non-success branch, which
                        // would also match them. A 429 without a readable Retry-After reports 0
                        // seconds.
                        response.status == HttpStatusCode.TooManyRequests ->
                            throw AppError.Network.RateLimited(retryAfterSeconds = response.retryAfterSeconds() ?: 0L)
                        // Rate-limit service unavailable.
                        response.status == HttpStatusCode.ServiceUnavailable ->
                            throw AppError.Network.RateLimitUnavailable
                        !response.status.isSuccess() ->
                            throw ErrorMapper.fromApiResponse(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
                    }
                    // A missing payload throws inside runCatching, so the result is a failure and
                    // the cache is left unchanged, because only onSuccess writes it.
                    val data = response.body<DeviceAuthCodeResponse>().data
                        ?: throw IllegalStateException("Device-auth code response has no data")
                    // The server's verification links are always replaced with ones built from the
                    // resolver's base.
                    withReachableLink(data)
                }
            }.onSuccess { cachedMint = CachedMint(TimeSource.Monotonic.markNow(), it) }
        }

    /** Polls [deviceCode] once and maps the HTTP outcome to a [DeviceAuthPollOutcome]. */
    suspend fun poll(deviceCode: String): DeviceAuthPollOutcome =
        try {
            val response = api.pollToken(DeviceAuthTokenRequest(deviceCode))
            when {
                // 403: only an ACCESS_DENIED error code means refused; any other 403 is a failure.
                response.status == HttpStatusCode.Forbidden -> forbiddenOutcome(response)
                response.status == HttpStatusCode.Gone -> DeviceAuthPollOutcome.Gone
                // Both a 429 and an unavailable rate limiter (503) are reported as throttled,
                // carrying the Retry-After value.
                response.status == HttpStatusCode.TooManyRequests ||
                    response.status == HttpStatusCode.ServiceUnavailable ->
                        DeviceAuthPollOutcome.Throttled(retryAfterSeconds = response.retryAfterSeconds())
                // Placed after the specific statuses. The throw is caught below and returned as
                // Failed, never thrown to the caller.
                !response.status.isSuccess() ->
                    throw ErrorMapper.fromApiResponse(
                        response.status.value,
                        response.bodyAsText(),
                        response.headers["Retry-After"],
                    )
                else ->
                    response.body<DeviceAuthTokenResponse>()
                        .data.toOutcome()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as a Failed outcome.
            throw e
        } catch (e: Throwable) {
            // Any other error, including a body that fails to parse and the mapped error thrown
            // above, becomes Failed.
            DeviceAuthPollOutcome.Failed(e.toAppError())
        }

    /**
     * Applies the minted session for [claim], routing by [claim].sessionType.
     *
     * Invalidates the mint cache first: once a code is redeemed, the [mintCode] reuse window must
     * not hand it back.
     */
    suspend fun completeSession(claim: DeviceAuthClaim): Result<Unit> = runCatching {
        // Taking the lock waits for any mint in flight, so a code minted just before redemption is
        // cleared too.
        mintMutex.withLock { cachedMint = null }
        // Only an exact "full" takes this branch. A null or any other session type is stored as
        // scoped.
        if (claim.sessionType == "full") {
            // Fall back to this install's device id when the claim carries none.
            val deviceIdForVault = claim.deviceId ?: tokenManager.getOrCreateDeviceId()
            authRepository
                .completeDeviceSignIn(claim.token, claim.userId, deviceIdForVault)
        } else {
            // claim.deviceId is passed as it is, even when null. Only the full branch substitutes
            // this install's id.
            tokenManager.persistScopedSession(claim.token, claim.userId, claim.deviceId)
        }
    }

    /**
     * Profile hydration. Best-effort: the result is ignored, so a failure here does not fail the
     * caller.
     */
    suspend fun hydrateProfile() {
        authRepository.getUserProfile()
    }

    /**
     * Classifies a 403. Only an `ACCESS_DENIED` error code in the response body means refused;
     * any other 403 is mapped to a failure.
     */
    private suspend fun forbiddenOutcome(response: HttpResponse): DeviceAuthPollOutcome {
        // The body is read once and used both to peek at the error code and to build the mapped
        // error.
        val body = response.bodyAsText()
        return if (ErrorMapper.peekErrorCode(body) == "ACCESS_DENIED") {
            DeviceAuthPollOutcome.Denied
        } else {
            DeviceAuthPollOutcome.Failed(
                ErrorMapper.fromApiResponse(
                    response.status.value,
                    body,
                    response.headers["Retry-After"],
                ),
            )
        }
    }

    /**
     * Returns [data] with its verification links built on the resolver's web-page base URL.
     * `trimEnd('/')` tolerates a configured base with a trailing slash.
     */
    private suspend fun withReachableLink(data: DeviceAuthCodeData): DeviceAuthCodeData {
        // A base ending in "/" still gives ".../link" rather than "...//link".
        val webBase = apiEndpointResolver.resolveWebPageBaseUrl().trimEnd('/')
        val link = "$webBase$VERIFICATION_PATH"
        // The complete URI appends "/#" and the user code, so user code ABCD gives
        // ".../link/#ABCD".
        return data.copy(
            verificationUri = link,
            // The user code is carried in the URL fragment.
            verificationUriComplete = "$link/#${data.userCode}",
        )
    }

    private fun DeviceAuthTokenData?.toOutcome(): DeviceAuthPollOutcome =
        when {
            // No data means the code is gone.
            this == null -> DeviceAuthPollOutcome.Gone
            // Only an exact "ok" can authorize. Any other status, including null, stays Pending
            // with the server's interval.
            status == "ok" -> okOutcome(this)
            else -> DeviceAuthPollOutcome.Pending(intervalSeconds = interval)
        }

    /**
     * An empty token is treated like a missing one. deviceId and the other optional fields may
     * stay null.
     */
    private fun okOutcome(data: DeviceAuthTokenData): DeviceAuthPollOutcome {
        val token = data.token
        val userId = data.userId
        // A "ok" payload without a usable session is treated as gone.
        return if (token.isNullOrEmpty() || userId == null) {
            DeviceAuthPollOutcome.Gone
        } else {
            DeviceAuthPollOutcome.Authorized(
                DeviceAuthClaim(
                    token = token,
                    userId = userId,
                    deviceId = data.deviceId,
                    emailMasked = data.emailMasked,
                    deviceLimit = data.deviceLimit,
                    sessionType = data.sessionType,
                ),
            )
        }
    }

    // The most recently minted code and when it was minted (monotonic, so it survives wall-clock
    // changes). [mintMutex] guards both fields.
    private class CachedMint(val at: TimeSource.Monotonic.ValueTimeMark, val data: DeviceAuthCodeData)

    private companion object {
        /** How long a minted code is reused instead of minting a new one. */
        val MINT_REUSE_WINDOW = 4.seconds

        /** Path of the verification page. */
        const val VERIFICATION_PATH = "/link"
    }
}
