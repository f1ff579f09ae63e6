/*
 * Tracks two independent deadlines on the injected clock: freshness, set by markFresh for ttl, and
 * a shed window, set by shed. A null mark reads as expired, so markStale, reset or never marking
 * makes the matching check return false.
 */
package com.brivofen.util

import kotlin.ranges.coerceIn
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Question/answer cadence: a single freshness TTL for verified answers plus
 * a shed window clamped between [shedFloor] and [shedCeiling].
 *
 * [timeSource] is injectable.
 *
 * Not thread-safe on its own; callers that share an instance across
 * coroutines must serialize access.
 */
class AnswerCadence(
    private val ttl: Duration,
    private val shedFloor: Duration,
    private val shedCeiling: Duration,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    private var freshUntil: TimeMark? = null

    private var shedUntil: TimeMark? = null

    fun isFresh(): Boolean = freshUntil.isPending()

    fun isShed(): Boolean = shedUntil.isPending()

    fun markFresh() {
        freshUntil = timeSource.markNow() + ttl
    }

    fun markStale() {
        freshUntil = null
    }

    fun shed(retryAfterSeconds: Long?) {
        val from = timeSource.markNow()
        val requested = retryAfterSeconds?.toDuration(DurationUnit.SECONDS) ?: shedFloor
        // Each call replaces the window rather than extending it. With floor 5s and ceiling 60s, a
        // retry of 120 gives 60s, 2 gives 5s, and null gives 5s. coerceIn throws if shedFloor
        // exceeds shedCeiling.
        shedUntil = from + requested.coerceIn(shedFloor, shedCeiling)
    }

    /** Forgets the freshness answer and any shed window. */
    fun reset() {
        freshUntil = null
        shedUntil = null
    }
}
