package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * The servers to plan over, the pinned candidates, and the server being left (if any).
 */
internal data class AvailableServers(
    val servers: List<VpnServer>,
    val pins: List<ConnectionCandidate>,
    val leaving: VpnServer?,
)
