/*
 * Turns a flow of database server entities into a flow of domain servers by converting each
 * emitted list.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.db.VpnServerEntity
import com.brivofen.data.db.toDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ServerRepositoryObserveServersMap(
    private val upstream: Flow<List<VpnServerEntity>>,
) : Flow<List<VpnServer>> {
    override suspend fun collect(collector: FlowCollector<List<VpnServer>>) {
        upstream.collect { entities -> collector.emit(entities.map { it.toDomain() }) }
    }
}
