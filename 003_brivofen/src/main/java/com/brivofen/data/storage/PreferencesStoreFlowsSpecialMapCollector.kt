/*
 * Turns each snapshot into a map of its values, keeps only the entries whose key is among the
 * snapshot's string keys, and forwards that map.
 */
package com.brivofen.data.storage

import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesStoreFlowsSpecialMapCollector(
    private val downstream: FlowCollector<Map<String, String>>,
    private val flows: PreferencesStoreFlows<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val snapshot = value
        val map =
            flows.values(snapshot)
                .filterKeys { it in flows.stringKeys(snapshot) }
        // Emits even when no entry survives the filter, so downstream can receive an empty map.
        downstream.emit(map)
    }
}
