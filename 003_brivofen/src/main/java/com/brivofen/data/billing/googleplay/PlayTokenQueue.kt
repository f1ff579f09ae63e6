/*
 * Bounds how many tokens are kept, schedules retries of a stored Play token with capped
 * exponential backoff, and wraps token-store work so that failures become null.
 */
package com.brivofen.data.billing.googleplay

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// Upper bounds on how many pending and confirmed tokens are kept.
private const val MAX_PENDING_TOKENS = 10
private const val MAX_CONFIRMED_TOKENS = 10

// A pending token older than 30 days is dropped.
private const val PENDING_TOKEN_MAX_AGE_SECONDS = 30L * 24 * 60 * 60

// Backoff between attempts: starts at 30 seconds, grows fourfold per attempt and is capped at
// six hours.
private const val BACKOFF_BASE_SECONDS = 30L
private const val BACKOFF_GROWTH_SHIFT = 2
private const val MAX_BACKOFF_EXPONENT = 5
private const val MAX_BACKOFF_SECONDS = 6L * 60 * 60

/**
 * Seconds until the record's next attempt is due. `0` when it is already due or when the wait is
 * longer than the maximum backoff.
 */
internal fun StoredPlayToken.waitSeconds(now: Long): Long {
    val wait = nextAttemptEpochSeconds - now
    // backedOff never schedules more than six hours past the now it is given, so a longer wait is
    // treated as already due.
    return if (wait in 1..MAX_BACKOFF_SECONDS) wait else 0L
}

/**
 * The record after one more failed attempt: the attempt count goes up and the next attempt is
 * scheduled after the larger of the backoff and the wait the answer asks for.
 */
internal fun StoredPlayToken.backedOff(
    answer: PurchaseAnswer,
    now: Long,
): StoredPlayToken {
    val made = attempts + 1
    // Capping the exponent keeps the Long shift small: the first attempt waits 30 s, then 120,
    // 480, 1920 and 7680 s, and from the sixth attempt 30 shl 10 = 30720 is cut to 21600.
    val exponent = (made - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
    val backoff = (BACKOFF_BASE_SECONDS shl (BACKOFF_GROWTH_SHIFT * exponent))
        .coerceAtMost(MAX_BACKOFF_SECONDS)
    // The requested wait is capped at the maximum backoff; a negative value counts as zero.
    val asked = (answer.retryAfterSeconds ?: 0L).coerceIn(0L, MAX_BACKOFF_SECONDS)
    // With attempts = 2 and a retry-after of 600 s, made is 3, backoff is 480, and the next
    // attempt is due at now + 600.
    return copy(attempts = made, nextAttemptEpochSeconds = now + maxOf(backoff, asked))
}

/**
 * Runs [block] on [dispatcher]. A thrown failure is logged and turned into `null`;
 * `CancellationException` is rethrown.
 */
internal suspend inline fun <T> onIo(dispatcher: CoroutineDispatcher, crossinline block: () -> T): T? =
    try {
        withContext(dispatcher) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warnPlay("the token store failed", e)
        null
    }
