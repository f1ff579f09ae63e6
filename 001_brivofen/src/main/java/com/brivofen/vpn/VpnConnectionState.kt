/*
 * Models the VPN connection lifecycle as a closed set of states; Connected carries session details
 * and Error a message plus an optional typed error.
 */
package com.brivofen.vpn

import com.brivofen.core.error.AppError

sealed class VpnConnectionState {
    data object Disconnected : VpnConnectionState()
    data object Connecting : VpnConnectionState()
    /**
     * Defaults describe a single-hop session with no countries or route.
     */
    data class Connected(
        val serverName: String,
        val connectedAt: Long,
        val isMultiHop: Boolean = false,
        val entryCountry: String? = null,
        val exitCountry: String? = null,
        /** Identifier of the route that produced this session. */
        val routeId: String? = null,
    ) : VpnConnectionState()
    data object Disconnecting : VpnConnectionState()
    data class Error(
        val message: String,
        val appError: AppError? = null,
    ) : VpnConnectionState()
}
