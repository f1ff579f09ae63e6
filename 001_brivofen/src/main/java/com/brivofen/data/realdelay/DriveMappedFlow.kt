/*
 * Wraps a demand-counts flow as a Boolean flow; each collect starts a fresh source collection
 * through DriveMappedCollector.
 */
package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DriveMappedFlow(
    private val source: Flow<RealDelaySweeper.DemandCounts>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DriveMappedCollector(collector))
    }
}
