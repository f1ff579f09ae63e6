/*
 * Holds a route id plus entry and exit server ids, filled directly or from a connect response's
 * matching fields.
 */
package com.brivofen.data.multihop

import com.brivofen.data.server.MultiHopConnectResponse

class MultiHopRoute(
    val id: String,
    val entryServerId: String,
    val exitServerId: String,
) {
    constructor(response: MultiHopConnectResponse) : this(
        id = response.routeId,
        entryServerId = response.entryServer.serverId,
        exitServerId = response.exitServer.serverId,
    )
}
