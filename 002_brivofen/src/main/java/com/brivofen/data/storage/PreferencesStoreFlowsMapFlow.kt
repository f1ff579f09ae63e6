/*
 * Exposes a flow of preference snapshots as a Flow of string maps. Each collect subscribes
 * upstream again, and every emission goes through PreferencesStoreFlowsMapCollector.
 */
package com.brivofen.data.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesStoreFlowsMapFlow<T>(
    private val flow: Flow<T>,
    private val flows: PreferencesStoreFlows<T>,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        flow.collect(PreferencesStoreFlowsMapCollector(collector, flows))
    }
}
