@file:JvmName("PlayTokenQueueKt")

package com.brivofen.data.billing.googleplay

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** The most pending tokens a queue will hold. */
private const val MAX_PENDING_TOKENS = 10

/** The most confirmations kept at hand. */
private const val MAX_CONFIRMED_TOKENS = 10

/** A month, in seconds. */
private const val PENDING_TOKEN_MAX_AGE_SECONDS = 30L * 24 * 3600

/**
 * The first retry wait, in seconds. Each further attempt multiplies it by four, up to
 * [MAX_BACKOFF_SECONDS].
 */
private const val BACKOFF_BASE_SECONDS = 30L

/**
 * Shifting by 2 multiplies by four.
 */
private const val BACKOFF_GROWTH_SHIFT = 2

/**
 * Caps the shift at 10, so a large attempt count cannot overflow the shift.
 */
private const val MAX_BACKOFF_EXPONENT = 5

private const val MAX_BACKOFF_SECONDS = 6L * 3600

/** Seconds left before the next attempt; 0 when it is due or the stored time is out of range. */
internal fun StoredPlayToken.waitSeconds(now: Long): Long {
    val wait = nextAttemptEpochSeconds - now
    // A wait longer than the cap is treated as due, so a bad stored time cannot stall the token.
    return if (wait in 1..MAX_BACKOFF_SECONDS) wait else 0
}

internal fun StoredPlayToken.backedOff(
    answer: PurchaseAnswer,
    now: Long,
): StoredPlayToken {
    val made = attempts + 1
    // For example, attempt 1 waits 30 s, attempt 2 waits 120 s and attempt 5 waits 7680 s. From
    // attempt 6 on, 30 shl 10 is capped at 21600.
    val doubled = BACKOFF_BASE_SECONDS shl (BACKOFF_GROWTH_SHIFT * (made - 1).coerceIn(0, MAX_BACKOFF_EXPONENT))
    val wait = doubled.coerceAtMost(MAX_BACKOFF_SECONDS)
    // A wait asked for by the answer is honoured within the same cap; the longer of the two wins.
    val asked = answer.retryAfterSeconds?.coerceIn(0L, MAX_BACKOFF_SECONDS) ?: 0L
    return copy(
        attempts = made,
        nextAttemptEpochSeconds = now + maxOf(wait, asked),
    )
}

/** Runs [block] on [dispatcher]; a failure is logged and yields null, cancellation still propagates. */
internal suspend fun <T> onIo(
    dispatcher: CoroutineDispatcher,
    block: () -> T,
): T? = try {
    withContext(dispatcher) { block() }
} catch (e: CancellationException) {
    // Rethrown so that a cancellation is not logged and turned into null.
    throw e
} catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
    warnPlay("the token store failed", e)
    null
}
