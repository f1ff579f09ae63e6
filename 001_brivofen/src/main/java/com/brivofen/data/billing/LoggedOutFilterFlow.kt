package com.brivofen.data.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters [source] down to its `false` (logged-out) readings,
 * dropping every `true` value.
 */
class LoggedOutFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    /**
     * Each collect runs its own source collection; true readings never reach the collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LoggedOutFilterCollector<Boolean>(collector))
    }
}
