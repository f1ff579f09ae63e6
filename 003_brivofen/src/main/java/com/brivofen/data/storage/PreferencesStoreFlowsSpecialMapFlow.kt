/*
 * Wraps an upstream snapshot flow so that each collection turns every snapshot into a filtered
 * string map, handing the per-value work to PreferencesStoreFlowsSpecialMapCollector.
 */
package com.brivofen.data.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every upstream snapshot to its values, keeping only the entries whose
 * keys are listed in the snapshot's string keys.
 */
internal class PreferencesStoreFlowsSpecialMapFlow(
    private val upstream: Flow<Any?>,
    private val flows: PreferencesStoreFlows<Any?>,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Collection is cold: each collect call subscribes to upstream once, with its own
        // collector.
        upstream.collect(PreferencesStoreFlowsSpecialMapCollector(collector, flows))
    }
}
