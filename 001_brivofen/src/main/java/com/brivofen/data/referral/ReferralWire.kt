package com.brivofen.data.referral

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.retryAfterSeconds
import com.brivofen.data.network.runCatchingCancellable
import com.brivofen.data.network.withRetry
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.SerializationException

/**
 * Issues the referral calls through [ReferralApi] and maps each backend outcome to the distinct
 * [MeOutcome] / [ReferralClaimResult] the callers fork on, never trusting a payload the backend
 * didn't actually produce.
 */
object ReferralWire {

    /** HTTP statuses that mean "no answer at all" → the whole program is `Absent` on `/me`. */
    private val ABSENT_STATUSES = setOf(HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden, HttpStatusCode.NotFound)

    // Status classification bounds + default back-off delays the claim path leans on.
    private const val HTTP_SERVER_ERROR_MIN = 500
    /**
     * Both bounds are inclusive, so 500 and 599 both count as server errors.
     */
    private const val HTTP_SERVER_ERROR_MAX = 599
    /**
     * Used only when the response gives no positive Retry-After. For example, a 429 with
     * "Retry-After: 120" waits 120s, and one without it waits 60s.
     */
    private const val DEFAULT_UNAVAILABLE_RETRY_SECONDS: Long = 30
    private const val DEFAULT_RATE_LIMIT_RETRY_SECONDS: Long = 60

    // Stable backend error codes matched to refusals / overrides.
    private const val CODE_INVALID = "REFERRAL_CODE_INVALID"
    private const val CODE_VALIDATION_ERROR = "VALIDATION_ERROR"
    private const val CODE_NOT_FOUND = "REFERRAL_CODE_NOT_FOUND"
    private const val CODE_SELF = "REFERRAL_SELF"
    private const val CODE_ALREADY_ATTRIBUTED = "REFERRAL_ALREADY_ATTRIBUTED"
    private const val CODE_NOT_ELIGIBLE = "REFERRAL_NOT_ELIGIBLE"
    private const val CODE_DISABLED = "REFERRAL_DISABLED"
    private const val CODE_TEMPORARILY_UNAVAILABLE = "REFERRAL_TEMPORARILY_UNAVAILABLE"

    // UNAUTHENTICATED: used as a *negative* guard — a 401 is RetryLater(SIGN_IN_REQUIRED) for every
    // code EXCEPT this one.
    private const val CODE_UNAUTHENTICATED = "UNAUTHENTICATED"

    /**
     * Fetch and dispatch `/me`:
     *
     *  - 2xx → decode the `{ "data": {…} }` envelope to [MeOutcome.Answered]; a decode failure is
     *    `Failed(SERVER)`.
     *  - 401/403/404 → [MeOutcome.Absent].
     *  - 429 → [MeOutcome.Shed] with a positive Retry-After, if any.
     *  - 500–599 with a positive Retry-After → `Failed(SERVER)` without retrying.
     *  - other 500–599 → retried via [withRetry] ([isRetriableMeFailure]); once the retries are used
     *    up it becomes `Failed(SERVER)`.
     *  - any other non-2xx (e.g. 400) → `Failed(SERVER)`.
     *  - any other failure that survives the retries → `Failed(NETWORK)`.
     */
    suspend fun fetchMe(api: ReferralApi): MeOutcome =
        withRetry(shouldRetry = ::isRetriableMeFailure) { attemptMe(api) }.getOrElse { error ->
            when (error) {
                is ServerStatusFailure -> MeOutcome.Failed(ReferralLoadError.SERVER)
                else -> MeOutcome.Failed(ReferralLoadError.NETWORK)
            }
        }

    /**
     * One `/me` attempt. A non-2xx is decided here; only a 5xx without a positive Retry-After is
     * escalated to [ServerStatusFailure] so [withRetry] retries it. A transport failure propagates
     * as a [Result] failure for [withRetry] to classify.
     */
    private suspend fun attemptMe(api: ReferralApi): Result<MeOutcome> {
        // A transport failure is returned rather than mapped here, so withRetry can decide from
        // isRetriableMeFailure whether to try again.
        val response = runCatchingCancellable { api.getMe() }.getOrElse { return Result.failure(it) }
        val status = response.status
        if (!status.isSuccess()) {
            when {
                status in ABSENT_STATUSES -> return Result.success(MeOutcome.Absent)
                status == HttpStatusCode.TooManyRequests -> {
                    // A zero or negative Retry-After is dropped, so Shed carries null rather than
                    // a useless delay.
                    val retryAfter = response.retryAfterSeconds()?.takeIf { it > 0 }
                    return Result.success(MeOutcome.Shed(retryAfter))
                }
                status.value in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX -> {
                    // A 5xx carrying a positive Retry-After is failed at once instead of retried;
                    // a plain 5xx escalates so it gets retried.
                    if (response.retryAfterSeconds()?.let { it > 0L } ?: false) {
                        return Result.success(MeOutcome.Failed(ReferralLoadError.SERVER))
                    }
                    // This is the only non-2xx path that reaches withRetry as a failure. Every
                    // other status is settled in a single attempt.
                    return Result.failure(ServerStatusFailure(status.value))
                }
                else -> return Result.success(MeOutcome.Failed(ReferralLoadError.SERVER))
            }
        }
        // A failure reading the body is not a ServerStatusFailure, so it is retried and, once
        // retries run out, ends as Failed(NETWORK).
        return runCatchingCancellable { response.bodyAsText() }
            .map { meOutcomeOf(it) }
    }

    /** Decode a `/me` 2xx body; an undecodable / unenveloped payload collapses to `Failed(SERVER)`. */
    private fun meOutcomeOf(body: String): MeOutcome {
        // Decode errors are swallowed here, so a SerializationException never reaches withRetry. A
        // bad 2xx body is a final Failed(SERVER) and is never retried.
        val data = runCatching { networkJson.decodeFromString(ReferralMeResponse.serializer(), body) }.getOrNull()?.data
        return if (data != null) MeOutcome.Answered(data) else MeOutcome.Failed(ReferralLoadError.SERVER)
    }

    /**
     * Post a claim and dispatch the response:
     *
     *  - 201 → [ReferralClaimResult.Applied] with freshlyCreated=true; any other 2xx → freshlyCreated=false.
     *  - A documented refusal code → [ReferralClaimResult.Refused] with its refusal, whatever the status.
     *  - `REFERRAL_TEMPORARILY_UNAVAILABLE` → RetryLater(TEMPORARILY_UNAVAILABLE, Retry-After ?: 30s).
     *  - 429 → RetryLater(RATE_LIMITED, Retry-After ?: 60s).
     *  - 401 → RetryLater(SIGN_IN_REQUIRED), except with code `UNAUTHENTICATED`.
     *  - 403 → Refused(NOT_AVAILABLE); 404 → RetryLater(SERVER).
     *  - anything else → RetryLater(SERVER, Retry-After).
     * A transport failure → RetryLater(NETWORK, null).
     */
    suspend fun postClaim(api: ReferralApi, code: String, source: ReferralClaimSource): ReferralClaimResult =
        runCatchingCancellable {
            // Any failure in this block, including one thrown while building the result, ends as
            // RetryLater(NETWORK, null).
            val response = api.claim(ReferralClaimRequest(code = code, source = source.wire))
            claimResultOf(response)
        }.getOrElse { ReferralClaimResult.RetryLater(ReferralRetryReason.NETWORK, retryAfterSeconds = null) }

    private suspend fun claimResultOf(response: HttpResponse): ReferralClaimResult {
        // The body is read before the status is checked because the error code lives in it. If the
        // body can't be read, body is null rather than the claim failing.
        val body = runCatchingCancellable { response.bodyAsText() }.getOrNull()
        return if (response.status.isSuccess()) {
            // A 2xx whose body doesn't decode is still Applied, just with an empty bonus list,
            // because the claim was accepted either way.
            val bonuses = body?.let {
                runCatching { networkJson.decodeFromString(ReferralClaimResponse.serializer(), it) }
                    .getOrNull()?.data?.bonusByPlan
            }.orEmpty()
                .mapNotNull { it.toDomain() }
            ReferralClaimResult.Applied(
                newlyAttributed = response.status == HttpStatusCode.Created,
                bonusByPlan = bonuses,
            )
        } else {
            // A zero or negative Retry-After becomes null, so the 30s/60s defaults apply instead.
            failureOf(response.status, ErrorMapper.peekErrorCode(body), response.retryAfterSeconds()?.takeIf { it > 0 })
        }
    }

    private fun failureOf(
        status: HttpStatusCode,
        errorCode: String?,
        retryAfterSeconds: Long?,
    ): ReferralClaimResult {
        // A documented refusal code is decisive — dispatch on it first, whatever the status.
        val coded = refusalOf(errorCode)
        // Branch order matters. A 429 carrying REFERRAL_SELF is Refused(OWN_CODE), and a 429
        // carrying REFERRAL_TEMPORARILY_UNAVAILABLE gets the 30s default rather than 60s, because
        // the code checks run before the status checks.
        return when {
            coded != null -> ReferralClaimResult.Refused(coded)
            errorCode == CODE_TEMPORARILY_UNAVAILABLE ->
                ReferralClaimResult.RetryLater(
                    ReferralRetryReason.TEMPORARILY_UNAVAILABLE,
                    retryAfterSeconds ?: DEFAULT_UNAVAILABLE_RETRY_SECONDS,
                )
            status == HttpStatusCode.TooManyRequests ->
                ReferralClaimResult.RetryLater(
                    ReferralRetryReason.RATE_LIMITED,
                    retryAfterSeconds ?: DEFAULT_RATE_LIMIT_RETRY_SECONDS,
                )
            // A 401 carrying UNAUTHENTICATED skips this branch and ends in RetryLater(SERVER) below.
            status == HttpStatusCode.Unauthorized && errorCode != CODE_UNAUTHENTICATED ->
                ReferralClaimResult.RetryLater(ReferralRetryReason.SIGN_IN_REQUIRED, retryAfterSeconds = null)
            // An un-coded 403 is final for a claim, whereas the same status on /me means Absent.
            status == HttpStatusCode.Forbidden -> ReferralClaimResult.Refused(ReferralRefusal.NOT_AVAILABLE)
            // An un-coded 404 is retried rather than reported as a missing code; a documented
            // REFERRAL_CODE_NOT_FOUND is handled by the `coded` branch above and never reaches here.
            status == HttpStatusCode.NotFound -> ReferralClaimResult.RetryLater(ReferralRetryReason.SERVER, retryAfterSeconds = null)
            else -> ReferralClaimResult.RetryLater(ReferralRetryReason.SERVER, retryAfterSeconds)
        }
    }

    private fun refusalOf(errorCode: String?): ReferralRefusal? =
        when (errorCode) {
            CODE_SELF -> ReferralRefusal.OWN_CODE
            CODE_NOT_ELIGIBLE -> ReferralRefusal.NOT_ELIGIBLE
            CODE_INVALID -> ReferralRefusal.INVALID_CODE
            CODE_ALREADY_ATTRIBUTED -> ReferralRefusal.ALREADY_ATTRIBUTED
            CODE_NOT_FOUND -> ReferralRefusal.CODE_NOT_FOUND
            CODE_DISABLED -> ReferralRefusal.PROGRAM_DISABLED
            // VALIDATION_ERROR is treated the same as REFERRAL_CODE_INVALID.
            CODE_VALIDATION_ERROR -> ReferralRefusal.INVALID_CODE
            else -> null
        }

    /**
     * Retry the [ServerStatusFailure] (our synthetic 5xx marker) and any other unknown failure such
     * as a transport error; fail fast on an [AppError] or a [SerializationException].
     */
    fun isRetriableMeFailure(error: Throwable): Boolean =
        when (error) {
            is ServerStatusFailure -> true
            is AppError, is SerializationException -> false
            else -> true
        }
}
