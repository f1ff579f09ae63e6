/*
 * Wraps a Boolean flow so that its collectors receive only false emissions, each passed through a
 * FilterNotCollector.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterNotFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterNotCollector(collector))
    }
}
