/*
 * Turns App Store network calls into classified outcomes that callers can branch on without
 * reading HTTP details. fetchConfig makes one request and folds transport failure, status and body
 * into an AppStoreConfigOutcome. submit drives submitOnce, which reads body, status, error code
 * and Retry-After once and then classifies them; only the RetryLater result is retried. Each broad
 * Throwable catch is preceded by a CancellationException catch that rethrows, so coroutine
 * cancellation still propagates. The object holds no state between calls.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.retryAfterSeconds
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * The network flow of the App Store leg: fetching the advertised configuration and submitting
 * a signed transaction for server-side verification.
 *
 * Outcomes are expressed as distinct, *classified* results rather than raw HTTP codes.
 */
internal object AppStoreWire {

    /**
     * Fetches the App Store state. A failed request or an unreadable body classifies as
     * [AppStoreConfigOutcome.Failed]; 403 and 404 classify as [AppStoreConfigOutcome.Disabled].
     */
    suspend fun fetchConfig(
        api: AppStoreApi,
        hints: AppStoreConfigHints,
    ): AppStoreConfigOutcome {
        val response = try {
            api.getConfig(hints)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return AppStoreConfigOutcome.Failed
        }
        val status = response.status
        if (!status.isSuccess()) {
            return when (status) {
                // This Disabled carries no web checkout offer, unlike the one built from a decoded
                // body in configOutcomeOf.
                HttpStatusCode.Forbidden, HttpStatusCode.NotFound -> AppStoreConfigOutcome.Disabled()
                HttpStatusCode.TooManyRequests -> AppStoreConfigOutcome.RateLimited(
                    response.retryAfterSeconds()?.takeIf { it > 0L },
                )
                else -> AppStoreConfigOutcome.Failed
            }
        }
        val text = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // A body that cannot be read or decoded gives Failed, while a decoded body whose config
        // maps to null gives Disabled.
        return text?.let { configOutcomeOf(it) } ?: AppStoreConfigOutcome.Failed
    }

    /**
     * Submits [signedTransaction] for verification. While the server answers busy, the submission
     * is repeated up to [MAX_BUSY_RETRIES] times, waiting the advertised retry delay clamped to
     * [MIN_BUSY_RETRY_SECONDS]..[MAX_BUSY_RETRY_SECONDS] ([DEFAULT_BUSY_RETRY_SECONDS] if none).
     */
    suspend fun submit(api: AppStoreApi, signedTransaction: String): TransactionAnswer {
        var answer = submitOnce(api, signedTransaction)
        // At most three submissions in total: the first plus two retries. For example,
        // RetryLater(null) waits 5 seconds and RetryLater(30) waits 10.
        repeat(MAX_BUSY_RETRIES) {
            val busy = answer
            if (busy !is TransactionAnswer.RetryLater) return busy
            // A zero or negative header was already turned into null in submitOnce, so it takes
            // the 5-second default rather than the 1-second floor.
            val seconds = (busy.retryAfterSeconds ?: DEFAULT_BUSY_RETRY_SECONDS)
                .coerceIn(MIN_BUSY_RETRY_SECONDS, MAX_BUSY_RETRY_SECONDS)
            delay(seconds.toDuration(DurationUnit.SECONDS))
            answer = submitOnce(api, signedTransaction)
        }
        // If the last retry still answers RetryLater, that answer is returned to the caller
        // unchanged.
        return answer
    }

    /** One submission, classified with no retry of its own. */
    private suspend fun submitOnce(api: AppStoreApi, signedTransaction: String): TransactionAnswer {
        val response = try {
            api.submitTransaction(signedTransaction)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The request itself failed; there is no response to classify.
            return TransactionAnswer.Failed(RESPONSE_NONE)
        }

        // The body is read before the status is checked, because failure responses carry the error
        // code that the classification below depends on.
        val body = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        val status = response.status
        val code = ErrorMapper.peekErrorCode(body)
        val retryAfter = response.retryAfterSeconds()?.takeIf { it > 0L }

        if (status.isSuccess()) {
            // A 2xx response whose body is missing or fails to decode becomes Failed with the
            // unreadable reason, not Accepted.
            return body?.let { viewOf(it) }?.let { TransactionAnswer.Accepted(it) }
                ?: TransactionAnswer.Failed(RESPONSE_UNREADABLE)
        }

        // A 503 without the retry-later code is not retried; it falls through and ends as
        // Failed("503").
        if (status == HttpStatusCode.ServiceUnavailable && code == CODE_RETRY_LATER) {
            return TransactionAnswer.RetryLater(retryAfter)
        }
        if (status == HttpStatusCode.TooManyRequests) {
            return TransactionAnswer.RateLimited(retryAfter)
        }
        // Any status without a typed verdict is reported by its number, so a 409 with an
        // unrecognised code gives Failed("409").
        return verdictOf(status, code) ?: TransactionAnswer.Failed(status.value.toString())
    }

    /** Maps a non-success status plus its stable error code to a typed verdict; null = no verdict. */
    private fun verdictOf(status: HttpStatusCode, code: String?): TransactionAnswer? = when (status) {
        // One status maps to different verdicts depending on the error code in the body.
        HttpStatusCode.Conflict -> when (code) {
            CODE_DISABLED -> TransactionAnswer.Disabled
            CODE_OTHER_ACCOUNT -> TransactionAnswer.OtherAccount
            else -> null
        }
        HttpStatusCode.UnprocessableEntity -> when (code) {
            CODE_TRANSACTION_INVALID -> TransactionAnswer.Invalid
            CODE_UNKNOWN_PRODUCT -> TransactionAnswer.UnknownProduct
            else -> null
        }
        else -> null
    }

    private fun configOutcomeOf(body: String): AppStoreConfigOutcome? {
        // Decoding errors are swallowed here, and a response without data also yields null, which
        // fetchConfig turns into Failed.
        val data = runCatching {
            networkJson.decodeFromString<AppStoreConfigResponse>(body)
        }.getOrNull()?.data ?: return null
        val webCheckout = webCheckoutOfferOf(data.webCheckout)
        return when (val config = data.toDomain()) {
            // A null domain config still keeps the decoded web checkout offer alongside Disabled.
            null -> AppStoreConfigOutcome.Disabled(webCheckout)
            else -> AppStoreConfigOutcome.Enabled(config, webCheckout)
        }
    }

    private fun viewOf(body: String): AppStoreTransactionView? {
        val data = runCatching {
            networkJson.decodeFromString<AppStoreTransactionResponse>(body)
        }.getOrNull()?.data ?: return null
        return data.toDomain()
    }

    // Reasons carried by a failed submission that has no status to report.
    private const val RESPONSE_NONE = "none"
    private const val RESPONSE_UNREADABLE = "unreadable"

    // Stable error codes read from the failure responses.
    private const val CODE_DISABLED = "APP_STORE_DISABLED"
    private const val CODE_OTHER_ACCOUNT = "APP_STORE_OTHER_ACCOUNT"
    private const val CODE_TRANSACTION_INVALID = "APP_STORE_TRANSACTION_INVALID"
    private const val CODE_UNKNOWN_PRODUCT = "APP_STORE_UNKNOWN_PRODUCT"
    private const val CODE_RETRY_LATER = "APP_STORE_RETRY_LATER"

    /**
     * These values bound the total busy wait in submit to at most 20 seconds, across two delays of
     * at most 10 seconds each.
     */
    private const val MAX_BUSY_RETRIES = 2
    private const val DEFAULT_BUSY_RETRY_SECONDS = 5L
    private const val MIN_BUSY_RETRY_SECONDS = 1L
    private const val MAX_BUSY_RETRY_SECONDS = 10L
}
