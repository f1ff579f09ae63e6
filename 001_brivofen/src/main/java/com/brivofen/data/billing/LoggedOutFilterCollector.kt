package com.brivofen.data.billing

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forward-side of [LoggedOutFilterFlow]: passes through only the
 * `false` (logged-out) readings.
 */
class LoggedOutFilterCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * Consecutive false readings each pass through; no deduplication happens here.
     */
    override suspend fun emit(value: Boolean) {
        // A `false` reading IS the "logged out" signal;
        // logged-in readings are dropped.
        if (!value) downstream.emit(value)
    }
}
