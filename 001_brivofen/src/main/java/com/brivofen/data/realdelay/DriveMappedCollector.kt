/*
 * Turns each demand-counts value into a Boolean downstream: true when its level is set, false when
 * null.
 */
package com.brivofen.data.realdelay

import kotlinx.coroutines.flow.FlowCollector

internal class DriveMappedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<RealDelaySweeper.DemandCounts> {
    override suspend fun emit(value: RealDelaySweeper.DemandCounts) {
      downstream.emit(value.level != null)
    }
}
