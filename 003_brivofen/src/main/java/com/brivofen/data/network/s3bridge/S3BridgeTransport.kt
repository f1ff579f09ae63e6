/*
 * Arithmetic helpers for bridge retries: a capped wait before retrying an upstream-throttled
 * request, rounding a millisecond deadline up to whole seconds, and turning random bytes into an
 * index.
 */
package com.brivofen.data.network.s3bridge

// Upper bound on a Retry-After driven wait.
private const val MAX_IN_CALL_WAIT_SECONDS = 15L

// How long to hold off an upstream-429 retry when the response carries no
// Retry-After — linear in the attempt.
private const val UPSTREAM_BACKOFF_STEP_MILLIS = 2_000L

// Byte count of a 32-bit random index.
private const val RANDOM_INDEX_BYTES = 4
private const val BITS_PER_BYTE = 8
private const val BYTE_MASK = 0xFFL
private const val MILLIS_PER_SECOND = 1_000L

/**
 * Backoff before retrying an upstream-throttled request: honour the response's own
 * Retry-After when present, bounded by [MAX_IN_CALL_WAIT_SECONDS]; otherwise fall back
 * to a linear [UPSTREAM_BACKOFF_STEP_MILLIS] step.
 */
internal fun upstreamBackoffMillis(retryAfterSeconds: Long, attempt: Int): Long =
    if (retryAfterSeconds > 0L) retryAfterSeconds.coerceAtMost(MAX_IN_CALL_WAIT_SECONDS) * MILLIS_PER_SECOND
    else UPSTREAM_BACKOFF_STEP_MILLIS * attempt

/** Ceiling in whole seconds (e.g. a 1500 ms deadline -> 2), never zero for a positive duration. */
internal fun ceilSeconds(millis: Long): Long = (millis + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND

/** Pick in [0, size) from [bytes] read as a big-endian unsigned number. */
internal fun randomIndex(bytes: ByteArray, size: Int): Int {
    var v = 0L
    for (b in bytes) v = (v shl BITS_PER_BYTE) or (b.toLong() and BYTE_MASK)
    // With four bytes, v stays within 0..4_294_967_295, so the remainder is non-negative and below
    // size. Size must be positive, since zero throws ArithmeticException.
    return (v % size).toInt()
}
