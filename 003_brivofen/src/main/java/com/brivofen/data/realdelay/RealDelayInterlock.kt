/*
 * Coordinates real-delay probing with connection attempts through two monotonic counters. Every
 * connect-path entry raises the epoch, and consumers call thaw with the epoch they have seen once
 * they catch up. Probing is treated as frozen until thawed reaches epoch. The last entry's reason
 * and time are kept for diagnostics and timing checks.
 */
package com.brivofen.data.realdelay

import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Global epoch plus a one-way thaw marker — not a "currently connecting" flag.
 *
 * Each entry into the connect path issues a later epoch. [isFrozen] is true while the
 * thawed epoch lags behind the newest one, and [thaw] only ever moves forward.
 */
object RealDelayInterlock {

    /**
     * Only ever incremented, and only by connectPathEntered.
     */
    private val _epoch = MutableStateFlow(0L)
    val epoch: StateFlow<Long> = _epoch.asStateFlow()

    private val _thawed = MutableStateFlow(0L)
    val thawed: StateFlow<Long> = _thawed.asStateFlow()

    /**
     * Only the most recent entry is kept; each new entry replaces the previous one.
     */
    private val lastEntry = MutableStateFlow<Entry?>(null)

    /** True iff the thawed epoch has not caught the newest epoch. False initially
     *  (0 >= 0). */
    val isFrozen: Boolean get() = _thawed.value < _epoch.value

    private class Entry(val reason: String, val at: TimeMark)

    val lastEntryReason: String? get() = lastEntry.value?.reason

    /** Records the entry and returns the newly issued epoch. */
    fun connectPathEntered(reason: String): Long {
        // The monotonic time source makes the elapsed time immune to wall-clock changes.
        lastEntry.value = Entry(reason, TimeSource.Monotonic.markNow())
        // The increment is atomic. From epoch 0 and thawed 0, this returns 1, and isFrozen stays
        // true until thaw(1) or later.
        return _epoch.updateAndGet { it + 1 }
    }

    /** Raises the thawed epoch to [observedEpoch]; never lowers it. */
    fun thaw(observedEpoch: Long) {
        // Because of maxOf, a late thaw(1) after thaw(2) leaves thawed at 2, so stale callers
        // cannot refreeze.
        _thawed.update { maxOf(it, observedEpoch) }
    }

    /** Milliseconds since the last connect-path entry, or Long.MAX_VALUE if none. */
    fun millisSinceLastEntry(): Long = lastEntry.value?.at?.elapsedNow()?.inWholeMilliseconds
        ?: Long.MAX_VALUE
}
