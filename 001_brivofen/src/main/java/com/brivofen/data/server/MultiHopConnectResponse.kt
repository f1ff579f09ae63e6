package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contains configs for BOTH entry and exit servers
 */
@Serializable
data class MultiHopConnectResponse(
    @SerialName("route_id")
    val routeId: String,
    
    @SerialName("entry_server")
    val entryServer: MultiHopServerInfo,
    
    @SerialName("exit_server")
    val exitServer: MultiHopServerInfo,
    
    // Hysteria2 connection configs
    @SerialName("entry_connection")
    val entryConnection: MultiHopConnectionConfig? = null,
    
    @SerialName("exit_connection")
    val exitConnection: MultiHopConnectionConfig? = null,
    
    // XRay connection configs
    @SerialName("entry_xray_connection")
    val entryXrayConnection: MultiHopXrayConnection? = null,
    
    @SerialName("exit_xray_connection")
    val exitXrayConnection: MultiHopXrayConnection? = null,
    
    // Protocol used, "hysteria2" when absent
    val protocol: String = "hysteria2"
)
