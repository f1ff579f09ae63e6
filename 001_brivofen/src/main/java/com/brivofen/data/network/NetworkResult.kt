package com.brivofen.data.network

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend inline fun <reified T> HttpResponse.bodyResult(): Result<T> =
    if (status.isSuccess()) {
        // Body deserialization can throw (malformed payload, read error); route it to
        // Result.failure so callers get a failure instead of an exception.
        // Cancellation is rethrown so coroutine cancellation still propagates.
        try {
            Result.success(body())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    } else {
        Result.failure(ErrorMapper.fromApiResponse(status.value, bodyAsText(), headers["Retry-After"]))
    }

/**
 * Runs `block` and wraps any non-cancellation throwable as Result.failure.
 * CancellationException is always rethrown so coroutine cancellation still propagates.
 */
inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

/**
 * Parses an HTTP `Retry-After` header (seconds) into a [Long], or `null` if
 * absent/unparseable. HTTP-date form returns `null`.
 */
fun HttpResponse.retryAfterSeconds(): Long? =
    headers["Retry-After"]?.trim()?.toLongOrNull()

/**
 * Throws the error mapped by [ErrorMapper.fromApiResponse] (status, body text and
 * `Retry-After` header) when the response status is not successful; does nothing otherwise.
 */
suspend fun HttpResponse.throwIfNotSuccessful() {
    if (!status.isSuccess()) {
        throw ErrorMapper.fromApiResponse(status.value, bodyAsText(), headers["Retry-After"])
    }
}

/** Transient/network failures worth retrying (used by [withRetry] and app-level connect retries).
 * HTTP 429 is retriable; a bare 429 with no wait hint gets at most one retry in [withRetry]
 * (see [isRateLimitWithoutNamedWindow]). */
fun isRetriable(error: Throwable?): Boolean {
    // SerializationException must stay ahead of else; it is not an AppError and would otherwise
    // count as retriable. Any other non-AppError throwable is retried, while unlisted AppErrors
    // are not.
    return when (error) {
        is com.brivofen.core.error.AppError.Network.NoConnection,
        is com.brivofen.core.error.AppError.Network.Timeout,
        is com.brivofen.core.error.AppError.Network.RateLimitUnavailable,
        is com.brivofen.core.error.AppError.Network.AuthBackendUnavailable -> true
        is com.brivofen.core.error.AppError.Network.ServerError -> error.httpCode in 500..599
        is com.brivofen.core.error.AppError.Network.RateLimited -> true
        is kotlinx.serialization.SerializationException -> false
        else -> error !is com.brivofen.core.error.AppError
    }
}

/**
 * Connect-path classification: rate limits ([AppError.Network.RateLimited],
 * [AppError.Network.RateLimitUnavailable]) and [AppError.Network.AuthBackendUnavailable]
 * are never retried here; everything else falls through to [isRetriable].
 */
fun isRetriableOnConnectPath(error: Throwable?): Boolean = when (error) {
    is com.brivofen.core.error.AppError.Network.RateLimited,
    is com.brivofen.core.error.AppError.Network.RateLimitUnavailable ->
        false
    is com.brivofen.core.error.AppError.Network.AuthBackendUnavailable ->
        false
    else -> isRetriable(error)
}

/**
 * Interactive-tap classification:
 * - [AppError.Network.RateLimited] (any 429) → NOT retried.
 * - [AppError.Network.AuthBackendUnavailable] is retried only when it carries no wait hint
 *   (`retryAfterSeconds <= 0`).
 * - Others mirror [isRetriable].
 */
fun isRetriableOnInteractiveConnect(error: Throwable?): Boolean = when (error) {
    is com.brivofen.core.error.AppError.Network.RateLimited -> false
    is com.brivofen.core.error.AppError.Network.AuthBackendUnavailable ->
        error.retryAfterSeconds <= 0L
    else -> isRetriable(error)
}

private fun isRateLimitWithoutNamedWindow(error: Throwable): Boolean =
    error is com.brivofen.core.error.AppError.Network.RateLimited &&
        error.retryAfterSeconds <= 0L

private const val UNNAMED_RATE_LIMIT_RETRIES = 1
private const val RETRY_AFTER_CEILING_MS = 60_000L

/** Exponential backoff retry for idempotent operations. */
suspend fun <T> withRetry(
    maxAttempts: Int = 3,
    initialDelayMillis: Long = 500,
    maxDelayMs: Long = 5_000,
    shouldRetry: (Throwable) -> Boolean = ::isRetriable,
    block: suspend () -> Result<T>,
): Result<T> {
    var delayMs = initialDelayMillis
    var last: Throwable? = null
    var unnamedRateLimitRetries = 0
    repeat(maxAttempts) { attempt ->
        val result = block()
        if (result.isSuccess) return result
        // The result is a failure at this point, so the exception is non-null.
        val error = result.exceptionOrNull()!!
        // Coroutine cancellation must propagate — `block` may return CancellationException
        // as Result.failure, and looping here would rerun work for a cancelled scope.
        if (error is kotlinx.coroutines.CancellationException) throw error
        // The last attempt returns its own failure with no trailing delay, so maxAttempts 3 sleeps
        // at most twice.
        if (!shouldRetry(error) || attempt == maxAttempts - 1) {
            return result
        }
        // A 429 with no usable Retry-After is retried at most UNNAMED_RATE_LIMIT_RETRIES times per
        // withRetry call; later bare 429s return the failure.
        if (isRateLimitWithoutNamedWindow(error)) {
            if (unnamedRateLimitRetries >= UNNAMED_RATE_LIMIT_RETRIES) {
                return result
            }
            unnamedRateLimitRetries++
        }
        last = error
        // A RateLimited carrying a Retry-After (seconds) ignores the fixed backoff and waits
        // the told window. Clamped: the floor is the configured backoff, the ceiling is
        // RETRY_AFTER_CEILING_MS. A bare 429 (retryAfter == 0) falls back to the backoff.
        val waitMs = (error as? com.brivofen.core.error.AppError.Network.RateLimited)
            ?.retryAfterSeconds
            ?.takeIf { it > 0 }
            ?.let { (it * 1000).coerceIn(initialDelayMillis, RETRY_AFTER_CEILING_MS) }
            ?: delayMs
        // Defaults: Retry-After 3 waits 3000 ms, 120 waits 60000 ms (ceiling), 0 uses delayMs.
        // Retry-After 0.2 cannot occur because the seconds are whole.
        delay(waitMs)
        // The backoff doubles even after a Retry-After wait: 500, 1000, 2000, 4000, then capped at
        // 5000.
        delayMs = (delayMs * 2).coerceAtMost(maxDelayMs)
    }
    // Every loop pass returns or continues, and the final pass always returns, so this line runs
    // only when maxAttempts <= 0 and last is still null.
    return Result.failure(last ?: IllegalStateException("Retry failed"))
}
