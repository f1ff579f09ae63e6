package com.brivofen.data.trial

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
 * Wire handling for the trial endpoints: reading the trial state and starting a trial,
 * with a bounded number of retries when a start is reported busy.
 */
internal object TrialWire {
    /** How many "try again" signals a grant honours — and how long it will wait on each. */
    private const val MAX_BUSY_RETRIES = 2
    /**
     * The fallback wait when a busy answer names none; it is clamped like any server value.
     */
    private const val DEFAULT_BUSY_RETRY_SECONDS = 2L
    private const val MIN_BUSY_RETRY_SECONDS = 1L
    private const val MAX_BUSY_RETRY_SECONDS = 10L

    // Error codes read from the response body.
    private const val CODE_DISABLED = "TRIAL_DISABLED"
    private const val CODE_APP_REQUIRED = "TRIAL_APP_REQUIRED"
    private const val CODE_ALREADY_USED = "TRIAL_ALREADY_USED"
    private const val CODE_HAS_SUBSCRIPTION = "TRIAL_HAS_SUBSCRIPTION"
    private const val CODE_DEVICE_USED = "TRIAL_DEVICE_USED"
    private const val CODE_VALIDATION_ERROR = "VALIDATION_ERROR"
    private const val CODE_RETRY_LATER = "TRIAL_RETRY_LATER"

    /** The read: only a successful response with a readable offer is an answer. */
    suspend fun fetchState(api: TrialApi): ReadOutcome {
        val response =
            try {
                api.getState()
            } catch (e: CancellationException) {
                throw e // keep structured cancellation
            } catch (e: Throwable) {
                // No connection is a failure, not an answer that there is no offer.
                return ReadOutcome.Failed
            }
        val status = response.status
        return when {
            status.isSuccess() -> {
                val text =
                    try {
                        response.bodyAsText()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        null // a 2xx without a readable body is not "nothing to offer"
                    }
                // A 2xx whose body is missing, does not decode or has no data is a failure, never
                // an absent offer.
                text?.let(::readOutcomeOf) ?: ReadOutcome.Failed
            }
            // Forbidden and not found both mean there is no trial to offer.
            status == HttpStatusCode.Forbidden || status == HttpStatusCode.NotFound -> ReadOutcome.Absent
            status == HttpStatusCode.TooManyRequests ->
                ReadOutcome.Shed(retryAfterSeconds = response.retryAfterSeconds()?.takeIf { it > 0 })
            else -> ReadOutcome.Failed
        }
    }

    /**
     * The grant: asks again, at most [MAX_BUSY_RETRIES] times, only when the server reports
     * it is busy.
     */
    suspend fun start(
        api: TrialApi,
        body: TrialStartRequest,
    ): StartAnswer {
        var retries = 0
        while (true) {
            when (val attempt = startOnce(api, body)) {
                is Attempt.Final -> return attempt.answer
                is Attempt.RetryLater -> {
                    // The counter counts waits already taken, so with a limit of 2 a grant sends
                    // at most three requests and waits at most 20 seconds before reporting busy.
                    if (retries >= MAX_BUSY_RETRIES) {
                        return StartAnswer(TrialStartResult.Failed(TrialFailure.BUSY))
                    }
                    retries++
                    delay(attempt.waitSeconds.toDuration(DurationUnit.SECONDS))
                }
            }
        }
    }

    private suspend fun startOnce(
        api: TrialApi,
        body: TrialStartRequest,
    ): Attempt {
        val response =
            try {
                api.start(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                return Attempt.Final(StartAnswer(TrialStartResult.Failed(TrialFailure.NETWORK)))
            }
        // A body that will not read is just an absent code: the status line still says something.
        val raw =
            try {
                response.bodyAsText()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        val status = response.status
        val code = ErrorMapper.peekErrorCode(raw)
        val refusal = refusalOf(code)
        // 201 means the trial was created by this call.
        if (status == HttpStatusCode.Created || status == HttpStatusCode.OK) {
            return Attempt.Final(
                StartAnswer(TrialStartResult.Started(created = status == HttpStatusCode.Created, offer = raw?.let(::offerOf))),
            )
        }
        // A known refusal code decides the answer before the status does, so a 403 carrying one
        // keeps its specific refusal instead of NOT_AVAILABLE.
        refusal?.let {
            // Only a validation refusal carries the request id.
            val requestId = ErrorMapper.peekRequestId(raw).takeIf { refusal == TrialRefusal.INVALID_REQUEST }
            return Attempt.Final(StartAnswer(TrialStartResult.Refused(refusal), requestId = requestId))
        }
        // The busy code is checked before the status, so a 403 or 429 whose body says to retry
        // later is retried instead of refused or rate limited.
        return when {
            // The server asks to try again; the wait is clamped to the allowed range.
            code == CODE_RETRY_LATER ->
                Attempt.RetryLater(
                    (response.retryAfterSeconds() ?: DEFAULT_BUSY_RETRY_SECONDS)
                        .coerceIn(MIN_BUSY_RETRY_SECONDS, MAX_BUSY_RETRY_SECONDS),
                )
            status == HttpStatusCode.Forbidden ->
                Attempt.Final(StartAnswer(TrialStartResult.Refused(TrialRefusal.NOT_AVAILABLE)))
            status == HttpStatusCode.TooManyRequests ->
                Attempt.Final(
                    StartAnswer(
                        TrialStartResult.Failed(TrialFailure.RATE_LIMITED),
                        response.retryAfterSeconds()?.takeIf { it > 0 },
                    ),
                )
            else -> Attempt.Final(StartAnswer(TrialStartResult.Failed(TrialFailure.SERVER)))
        }
    }

    /** Maps the server's error codes to refusals; any other code yields null. */
    private fun refusalOf(code: String?): TrialRefusal? =
        when (code) {
            CODE_DISABLED -> TrialRefusal.DISABLED
            CODE_APP_REQUIRED -> TrialRefusal.APP_REQUIRED
            CODE_HAS_SUBSCRIPTION -> TrialRefusal.HAS_SUBSCRIPTION
            CODE_ALREADY_USED -> TrialRefusal.ALREADY_USED
            CODE_VALIDATION_ERROR -> TrialRefusal.INVALID_REQUEST
            CODE_DEVICE_USED -> TrialRefusal.DEVICE_USED
            else -> null
        }

    private fun readOutcomeOf(body: String): ReadOutcome = offerOf(body)?.let(ReadOutcome::Answered) ?: ReadOutcome.Failed

    private fun offerOf(body: String): TrialOffer? {
        // Any decode error becomes null instead of escaping to the caller.
        val data = runCatching { networkJson.decodeFromString(TrialStateResponse.serializer(), body) }.getOrNull()?.data
        return data?.toDomain()
    }

    /** Result of one start request: a final answer, or a request to try again later. */
    private sealed interface Attempt {
        data class Final(val answer: StartAnswer) : Attempt

        data class RetryLater(val waitSeconds: Long) : Attempt
    }
}
