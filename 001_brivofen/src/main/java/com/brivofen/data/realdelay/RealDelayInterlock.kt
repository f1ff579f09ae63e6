/*
 * Counts each connect-path entry as a new epoch and keeps the highest epoch thawed so far.
 * Measuring reads as frozen while an entry is newer than the last thaw.
 */
package com.brivofen.data.realdelay

import kotlin.math.max
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object RealDelayInterlock {
    private val _epoch = MutableStateFlow(0L)
    val epoch: StateFlow<Long> = _epoch.asStateFlow()

    private val thawedEpoch = MutableStateFlow(0L)
    val thawed: StateFlow<Long> = thawedEpoch.asStateFlow()

    val isFrozen: Boolean get() = thawedEpoch.value < _epoch.value

    private class Entry(
        val reason: String,
        val at: TimeMark,
    )

    private val lastEntry = MutableStateFlow<Entry?>(null)

    val lastEntryReason: String? get() = lastEntry.value?.reason

    fun connectPathEntered(reason: String) {
        lastEntry.value = Entry(reason, TimeSource.Monotonic.markNow())
        _epoch.update { it + 1L }
    }

    /**
     * The thawed mark only moves forward, since a stale epoch never lowers it, so an entry after
     * the observed epoch keeps the state frozen.
     */
    fun thaw(observedEpoch: Long) {
        thawedEpoch.update { max(it, observedEpoch) }
    }

    /**
     * Long.MAX_VALUE when nothing has entered yet.
     */
    fun millisSinceLastEntry(): Long = lastEntry.value?.at?.elapsedNow()?.inWholeMilliseconds ?: Long.MAX_VALUE
}
