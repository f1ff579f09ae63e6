/*
 * Schedules retries for stored App Store transactions and runs store work on a given dispatcher.
 * backedOff counts a failed attempt and sets the next due time; waitSeconds later turns that time
 * into a remaining pause, checked against the same 6 h cap. onIo turns store errors into null but
 * lets cancellation through.
 */
package com.brivofen.data.billing.appstore

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

private const val MAX_PENDING_TRANSACTIONS = 10

private const val MAX_CONFIRMED_TRANSACTIONS = 20

/**
 * Thirty days, or 2,592,000 seconds.
 */
private const val PENDING_MAX_AGE_SECONDS = 30L * 24 * 3600

// Retry scheduling: the first retry waits 30 s, each further attempt multiplies the
// wait by four, and the wait is capped at 6 h. The server's Retry-After acts as a floor.
private const val BACKOFF_BASE_SECONDS = 30L

// Two bits per attempt: the wait multiplies by four per rung (30 s, 2 m, 8 m, 32 m, ...).
private const val BACKOFF_GROWTH_SHIFT = 2
/**
 * Exponent 5 gives 30 shl 10 = 30,720 s, which is above the 6 h cap, so the ladder ends at 7,680 s
 * and then 21,600 s.
 */
private const val MAX_BACKOFF_EXPONENT = 5
private const val MAX_BACKOFF_SECONDS = 6L * 3600

/**
 * The seconds that must still pass before this entry is due, or zero. A deadline in
 * the past, or further out than the longest backoff, counts as due right away, so a
 * garbled deadline never stalls the queue.
 */
internal fun StoredAppStoreTransaction.waitSeconds(now: Long): Long {
    val wait = nextAttemptEpochSeconds - now
    // With now at 1000 and a deadline of 1090 the wait is 90; a deadline of 900 gives 0.
    return if (wait in 1..MAX_BACKOFF_SECONDS) wait else 0
}

/**
 * The store entry after a transient failure: one more attempt on the books and
 * the next one scheduled by the backoff. The server's Retry-After can raise that
 * pause but never shorten it.
 */
internal fun StoredAppStoreTransaction.backedOff(answer: TransactionAnswer, now: Long): StoredAppStoreTransaction {
    val made = attempts + 1
    // The first failure has attempts 0, so the exponent is 0 and the pause is 30 s.
    val exponent = (made - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
    val backoff = (BACKOFF_BASE_SECONDS shl (BACKOFF_GROWTH_SHIFT * exponent)).coerceAtMost(MAX_BACKOFF_SECONDS)
    // A missing or negative Retry-After counts as zero.
    val asked = answer.retryAfterSeconds?.coerceIn(0L, MAX_BACKOFF_SECONDS) ?: 0L
    return copy(attempts = made, nextAttemptEpochSeconds = now + maxOf(backoff, asked))
}

/**
 * Runs [block] on [dispatcher]. A failure is logged and turns into null;
 * cancellation is passed on to the caller.
 */
internal suspend fun <T : Any> onIo(dispatcher: CoroutineDispatcher, block: () -> T): T? = try {
    withContext(dispatcher) { block() }
} catch (cancellation: CancellationException) {
    // Rethrown so the Throwable branch below does not swallow cancellation.
    throw cancellation
} catch (error: Throwable) {
    warnAppStore("the transaction store failed", error)
    null
}
