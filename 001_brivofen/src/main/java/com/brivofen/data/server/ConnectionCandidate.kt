package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * A single `(server, protocol)` attempt in the fallback ladder.
 */
data class ConnectionCandidate(
    val server: VpnServer,
    val protocol: ConcreteProtocol,
)
