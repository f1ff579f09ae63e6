/*
 * Maps a flow of working-set states to their entitlement tickets: each collect call wraps the
 * downstream collector in Collector and collects upstream afresh.
 */
package com.brivofen.data.workingset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkingSetTicketFlow(
    private val upstream: Flow<WorkingSetState>,
) : Flow<EntitlementTicket> {

    override suspend fun collect(collector: FlowCollector<EntitlementTicket>) {
        upstream.collect(Collector(collector))
    }

    class Collector(
        private val downstream: FlowCollector<EntitlementTicket>,
    ) : FlowCollector<WorkingSetState> {

        override suspend fun emit(value: WorkingSetState) {
            // Forwards every ticket in upstream order, repeats included; nothing is filtered or
            // deduplicated here.
            downstream.emit(value.ticket)
        }
    }
}
