/*
 * Stores and reads back single objects at pre-addressed bucket URLs over the given HttpClient,
 * without signing requests. put and fetch each send one request under a 15-second limit. They turn
 * timeouts and IOExceptions into FAILED or null, and any other exception propagates. poll repeats
 * fetch and sleeps through the injected S3BridgeClock, so both waiting and elapsed time come from
 * that clock. The class keeps no mutable state of its own.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.readByteArray
import java.io.IOException

/**
 * Unsigned object-bucket client: the store/poll mechanics of the s3bridge
 * transport.
 *
 *  - [put] stores one object at a pre-addressed URL and classifies the
 *    outcome: [PutOutcome.STORED] on a 2xx, [PutOutcome.REFUSED] on a 4xx,
 *    and [PutOutcome.FAILED] on anything else (other status, timeout or
 *    transport error).
 *  - [poll] reads the URL until a body lands, doubling the interval from
 *    [PollSchedule.initialMs] to [PollSchedule.maxMs].
 *  - [fetch] is a single bounded GET.
 */
class S3BridgeBucket(
    private val http: HttpClient,
    private val clock: S3BridgeClock,
) {
    /** A response to a bucket GET, with the `Date` header kept. */
    class Fetched(val body: ByteArray, val dateHeader: String?)

    enum class PutOutcome {
        /** 2xx — the object was accepted. */
        STORED,
        /** 4xx — the store refused the object. */
        REFUSED,
        /** Any other status, timeout or transport error. */
        FAILED,
    }

    /** PUTs [requestObject] to [url]; a 4xx answer means the store refused the object. */
    suspend fun put(url: String, requestObject: ByteArray): PutOutcome = try {
        // On timeout the block yields null, and the elvis below turns that into FAILED instead of
        // an exception.
        withTimeoutOrNull(PUT_TIMEOUT_MILLIS) {
            val putStatement = HttpStatement(
                builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Put
                    url(url)
                    setBody(ByteArrayContent(requestObject))
                },
                client = http,
            )
            val status = putStatement.execute().status
            when {
                status.isSuccess() -> PutOutcome.STORED
                // This is checked after isSuccess, so only 400–499 map to REFUSED, while 1xx, 3xx
                // and 5xx fall through to FAILED.
                status.value in CLIENT_ERRORS -> PutOutcome.REFUSED
                else -> PutOutcome.FAILED
            }
        } ?: PutOutcome.FAILED
    } catch (_: IOException) {
        PutOutcome.FAILED
    }

    /**
     * Polls [url] with exponential backoff until a body arrives or the
     * schedule's deadline passes; null when the deadline is exhausted.
     */
    suspend fun poll(url: String, schedule: PollSchedule): ByteArray? {
        // Every step is kept between 100 and 10 000 ms, and maxStep is clamped from initial upward
        // so it is never below the first step. Example: initialMs 50 and maxMs 400 give steps of
        // 100, 200, 400, 400, and so on.
        val initial = schedule.initialMs.coerceIn(MIN_POLL_MILLIS, MAX_POLL_STEP_MILLIS)
        val maxStep = schedule.maxMs.coerceIn(initial, MAX_POLL_STEP_MILLIS)
        // A deadline under 1 s or over 60 s is pulled into that range.
        val deadline = schedule.deadlineMs.coerceIn(MIN_POLL_DEADLINE_MILLIS, MAX_POLL_DEADLINE_MILLIS)
        val start = clock.monotonicMillis()
        var interval = initial
        while (clock.monotonicMillis() - start < deadline) {
            val remaining = deadline - (clock.monotonicMillis() - start)
            // The sleep comes before each GET, so the first request goes out one initial step
            // after the call. The last sleep is cut to the time left, so waiting never passes the
            // deadline, though one GET may still follow it.
            clock.sleep(minOf(interval, remaining).coerceAtLeast(0))
            // Any null from fetch, such as a 404 before the object exists, just continues the
            // loop.
            fetch(url, 4194864)?.let { return it.body }
            // Doubling stops at maxStep, which is at most 10 000, so the product cannot overflow.
            interval = minOf(interval * 2, maxStep)
        }
        return null
    }

    /** One bounded GET: null on any non-200 status, timeout, transport error, or a body over [limit]. */
    suspend fun fetch(url: String, limit: Int): Fetched? = try {
        withTimeoutOrNull(GET_TIMEOUT_MILLIS) {
            val statement = HttpStatement(
                builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Get
                    url(url)
                },
                client = http,
            )
            // The body is read inside the execute block, while the response is still open.
            statement.execute { response ->
                if (response.status != HttpStatusCode.OK) return@execute null
                val channel = response.bodyAsChannel()
                // Read one byte past the limit so an oversized body can be detected.
                val bytes = channel.readRemaining(limit + 1L).readByteArray()
                // Example: with limit 10, at most 11 bytes are read, and getting all 11 means the
                // body is too large, so null is returned rather than a truncated body.
                if (bytes.size > limit) null
                else Fetched(bytes, response.headers[HttpHeaders.Date])
            }
        }
    } catch (_: IOException) {
        null
    }

    private companion object {
        val CLIENT_ERRORS = 400..499
        const val PUT_TIMEOUT_MILLIS = 15_000L
        const val GET_TIMEOUT_MILLIS = 15_000L
        const val MIN_POLL_MILLIS = 100L
        const val MAX_POLL_STEP_MILLIS = 10_000L
        const val MIN_POLL_DEADLINE_MILLIS = 1_000L
        const val MAX_POLL_DEADLINE_MILLIS = 60_000L
    }
}
