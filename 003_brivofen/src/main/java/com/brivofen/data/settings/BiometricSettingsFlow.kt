/*
 * Wraps each boolean from the source flow in BiometricSettings; every collect starts its own
 * collection of the source.
 */
package com.brivofen.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BiometricSettingsFlow(
    private val source: Flow<Boolean>,
) : Flow<BiometricSettings> {
    override suspend fun collect(collector: FlowCollector<BiometricSettings>) {
        source.collect { enabled ->
            collector.emit(BiometricSettings(enabled))
        }
    }
}
