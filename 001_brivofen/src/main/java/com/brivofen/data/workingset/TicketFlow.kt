/*
 * Exposes the upstream working-set states as a flow of their tickets, one possibly null ticket per
 * state.
 */
package com.brivofen.data.workingset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TicketFlow(
    private val upstream: Flow<WorkingSetState>,
) : Flow<EntitlementTicket?> {
    override suspend fun collect(collector: FlowCollector<EntitlementTicket?>) {
        upstream.collect(TicketMapCollector(collector))
    }
}
