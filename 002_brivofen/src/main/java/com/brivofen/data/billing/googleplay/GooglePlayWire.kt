/*
 * Turns Google Play billing HTTP responses into ConfigOutcome and PurchaseAnswer values.
 * fetchConfig makes a single call. submit loops over submitOnce, which reads the body once, peeks
 * the backend error code and branches on status. verdictOf, configOutcomeOf and viewOf do the code
 * matching and JSON parsing. Every network or body-read exception becomes a failure outcome,
 * except cancellation, which is rethrown.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.retryAfterSeconds
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Maps Google Play billing HTTP responses to domain outcomes.
 *
 * A submit is re-sent only on the dedicated `GOOGLE_PLAY_RETRY_LATER` answer, a
 * bounded number of times, honouring `Retry-After` (clamped, defaulting when absent).
 */
internal object GooglePlayWire {

    /** Re-submits allowed after a `GOOGLE_PLAY_RETRY_LATER`: 1 try + 2 re-sends. */
    private const val MAX_BUSY_RETRIES = 2

    /**
     * Used when Retry-After is absent or not positive; every wait is clamped to 1..10 seconds, so
     * a Retry-After of 30 waits 10.
     */
    private const val DEFAULT_BUSY_RETRY_SECONDS = 5L
    private const val MIN_BUSY_RETRY_SECONDS = 1L
    private const val MAX_BUSY_RETRY_SECONDS = 10L

    /**
     * Reason strings for Failed: NONE when no response arrived, UNREADABLE when a 2xx body did not
     * parse; other failures carry the numeric status instead.
     */
    private const val RESPONSE_NONE = "none"
    private const val RESPONSE_UNREADABLE = "unreadable"

    // Backend error codes.
    private const val CODE_DISABLED = "GOOGLE_PLAY_DISABLED"
    private const val CODE_OTHER_ACCOUNT = "GOOGLE_PLAY_OTHER_ACCOUNT"
    private const val CODE_TOKEN_INVALID = "GOOGLE_PLAY_TOKEN_INVALID"
    private const val CODE_UNKNOWN_PRODUCT = "GOOGLE_PLAY_UNKNOWN_PRODUCT"
    private const val CODE_RETRY_LATER = "GOOGLE_PLAY_RETRY_LATER"

    suspend fun fetchConfig(api: GooglePlayApi): ConfigOutcome {
        val response = try {
            api.getConfig()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            return ConfigOutcome.Failed
        }

        val status = response.status
        return when {
            status.isSuccess() -> {
                val body = try {
                    response.bodyAsText()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    null
                }
                // A null body, unparseable JSON or missing data all end as Failed.
                configOutcomeOf(body) ?: ConfigOutcome.Failed
            }

            // A Retry-After of zero or below is dropped to null rather than passed on.
            status == HttpStatusCode.TooManyRequests ->
                ConfigOutcome.RateLimited(response.retryAfterSeconds()?.takeIf { it > 0L })

            // 403 and 404 both mean the feature is switched off, not a transient error.
            status == HttpStatusCode.Forbidden || status == HttpStatusCode.NotFound ->
                ConfigOutcome.Disabled

            else -> ConfigOutcome.Failed
        }
    }

    /**
     * Submits [token] to `/purchases`, re-sending only on `GOOGLE_PLAY_RETRY_LATER`.
     */
    suspend fun submit(api: GooglePlayApi, token: String): PurchaseAnswer {
        var answer = submitOnce(api, token)
        var retries = 0
        // At most 3 calls and 2 waits, so up to 20 seconds of delay; a RetryLater still present
        // after the last re-send is returned to the caller as is.
        while (answer is PurchaseAnswer.RetryLater && retries < MAX_BUSY_RETRIES) {
            retries++
            val wait = (answer.retryAfterSeconds ?: DEFAULT_BUSY_RETRY_SECONDS)
                .coerceIn(MIN_BUSY_RETRY_SECONDS, MAX_BUSY_RETRY_SECONDS)
            delay(wait.toDuration(DurationUnit.SECONDS))
            answer = submitOnce(api, token)
        }
        return answer
    }

    private suspend fun submitOnce(api: GooglePlayApi, token: String): PurchaseAnswer {
        val response = try {
            api.submitPurchase(token)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            return PurchaseAnswer.Failed(RESPONSE_NONE)
        }

        // The body is read for every status because non-success branches need its error code; a
        // failed read leaves it null.
        val body = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        val status = response.status
        val code = ErrorMapper.peekErrorCode(body)
        val retryAfterSeconds = response.retryAfterSeconds()?.takeIf { it > 0L }

        return when {
            status.isSuccess() -> {
                val view = viewOf(body)
                if (view != null) PurchaseAnswer.Accepted(view) else PurchaseAnswer.Failed(RESPONSE_UNREADABLE)
            }

            // Only a 503 carrying this exact code is retried; a bare 503 falls through to the else
            // branch and becomes Failed("503").
            status == HttpStatusCode.ServiceUnavailable && code == CODE_RETRY_LATER ->
                PurchaseAnswer.RetryLater(retryAfterSeconds)

            status == HttpStatusCode.TooManyRequests ->
                PurchaseAnswer.RateLimited(retryAfterSeconds)

            else -> verdictOf(status, code)
                ?: PurchaseAnswer.Failed(status.value.toString())
        }
    }

    /**
     * Maps only the 409 and 422 code pairs; any other combination returns null so the caller falls
     * back to Failed.
     */
    private fun verdictOf(status: HttpStatusCode, code: String?): PurchaseAnswer? = when (status) {
        HttpStatusCode.Conflict -> when (code) {
            CODE_DISABLED -> PurchaseAnswer.Disabled
            CODE_OTHER_ACCOUNT -> PurchaseAnswer.OtherAccount
            else -> null
        }
        HttpStatusCode.UnprocessableEntity -> when (code) {
            CODE_TOKEN_INVALID -> PurchaseAnswer.TokenInvalid
            CODE_UNKNOWN_PRODUCT -> PurchaseAnswer.UnknownProduct
            else -> null
        }
        else -> null
    }

    private fun configOutcomeOf(raw: String?): ConfigOutcome? {
        val parsed = raw?.runCatching {
            networkJson.decodeFromString(GooglePlayConfigResponse.serializer(), this)
        }?.getOrNull()
        val data = parsed?.data ?: return null
        return data.toDomain()?.let { ConfigOutcome.Enabled(it) } ?: ConfigOutcome.Disabled
    }

    private fun viewOf(raw: String?): PlayPurchaseView? {
        val parsed = raw?.runCatching {
            networkJson.decodeFromString(GooglePlayPurchaseResponse.serializer(), this)
        }?.getOrNull()
        // A parse error, null body or missing data all yield null, which submitOnce turns into
        // Failed(UNREADABLE).
        return parsed?.data?.toDomain()
    }
}
