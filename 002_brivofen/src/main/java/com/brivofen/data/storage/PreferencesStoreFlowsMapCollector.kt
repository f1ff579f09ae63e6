/*
 * Turns each upstream preference snapshot into a string map. It takes the snapshot's values and
 * keeps only the keys that flows.stringKeys reports for that snapshot, then emits the result
 * downstream.
 */
package com.brivofen.data.storage

import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesStoreFlowsMapCollector<T>(
    private val collector: FlowCollector<Map<String, String>>,
    private val flows: PreferencesStoreFlows<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value
        collector.emit(flows.values(preferences)
            .filterKeys { key -> key in flows.stringKeys(preferences) }
        )
    }
}
