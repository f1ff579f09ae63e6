package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * THREAD-SAFE N-SERVER QUEUE. Items are fed in through [add]; [nextBatch] hands out
 * up to 8 of them at a time.
 *
 * Hard cap of 8 per batch. The first batch waits for the initial pass to be done and
 * starts right away if items are available. Otherwise a batch waits (up to 15 s) for 8
 * items or for keying to be done, then for at least one item or keying to be done. No
 * sleeps: progression is driven by the gathered-state flow.
 */
internal class RoundQueue {

    private data class Gathered(
        val items: List<PreparedItem> = emptyList(),
        val initialPassDone: Boolean = false,
        val keyingDone: Boolean = false,
    )

    private val state = MutableStateFlow(Gathered())

    fun add(item: PreparedItem) = state.update { it.copy(items = it.items + item) }

    fun initialPassDone() = state.update { it.copy(initialPassDone = true) }

    /**
     * Also marks the initial pass done, so a first-batch caller waiting at line 37 is released
     * even if initialPassDone() is never called.
     */
    fun keyingDone() = state.update { it.copy(keyingDone = true, initialPassDone = true) }

    /** Suspends until a batch can start, then takes up to 8 items atomically. */
    suspend fun nextBatch(first: Boolean): List<PreparedItem> {
        if (first) {
            state.first { it.initialPassDone }
        }

        if (!first || state.value.items.isEmpty()) {
            withTimeoutOrNull(15000) {
                state.first { it.items.size >= 8 || it.keyingDone }
            }
            // Runs after a timeout too, so a partial batch never goes out empty unless keying is
            // done. Then take(8) returns an empty list.
            state.first { it.items.isNotEmpty() || it.keyingDone }
        }

        while (true) {
            val cur = state.value
            val batch = cur.items.take(8)
            val next = cur.copy(items = cur.items.drop(batch.size))
            // An add() between the read and this swap makes the swap fail. Retrying keeps that
            // item and hands no item out twice.
            if (state.compareAndSet(cur, next)) {
                return batch
            }
        }
    }
}
