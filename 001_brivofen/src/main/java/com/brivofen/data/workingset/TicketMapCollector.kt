/*
 * Forwards only the ticket of each received working-set state to the downstream collector, nulls
 * included.
 */
package com.brivofen.data.workingset

import kotlinx.coroutines.flow.FlowCollector

private class TicketMapCollector(
    private val downstream: FlowCollector<EntitlementTicket?>,
) : FlowCollector<WorkingSetState> {
    override suspend fun emit(value: WorkingSetState) {
        downstream.emit(value.ticket)
    }
}
