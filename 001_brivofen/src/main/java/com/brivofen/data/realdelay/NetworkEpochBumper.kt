/*
 * Counts network events into the sweeper's network epoch; an Available event also calls
 * requestHead on the schedule first.
 */
package com.brivofen.data.realdelay

import com.brivofen.network.NetworkMonitor

import kotlinx.coroutines.flow.FlowCollector

private class NetworkEpochBumper(
    private val sweeper: RealDelaySweeper,
) : FlowCollector<NetworkMonitor.NetworkEvent> {
    override suspend fun emit(event: NetworkMonitor.NetworkEvent) {
        if (event == NetworkMonitor.NetworkEvent.Available) sweeper.schedule.requestHead()
        // Retries the compare-and-set so that concurrent bumps each add one.
        while (true) {
            val cur = sweeper.networkEpoch.value
            if (sweeper.networkEpoch.compareAndSet(cur, cur + 1)) break
        }
    }
}
