/*
 * Models a dialable offline leg as a sealed interface with Xray and Hysteria 2 variants, each
 * carrying its protocol parameters and exposing the host and port read from them.
 */
package com.brivofen.data.workingset

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.vpn.Hysteria2Params
import com.brivofen.vpn.XrayParams

/**
 * A Working-Set endpoint together with everything needed to dial it.
 */
sealed interface OfflineConnection {
    val serverId: String
    /**
     * The tier is copied from the parsed node, so a cold-node leg reports NodeTier.COLD.
     */
    val tier: NodeTier
    val host: String
    val port: Int

    /** Concrete Xray node. */
    data class XrayConnection(
        override val serverId: String,
        override val tier: NodeTier,
        val params: XrayParams,
        val protocol: ConcreteProtocol = ConcreteProtocol.XRAY,
    ) : OfflineConnection {
        /**
         * Host and port are getters over params, so they always match the parameters that get
         * dialled.
         */
        override val host: String get() = params.serverAddress
        override val port: Int get() = params.serverPort
    }

    /**
     * Hysteria 2 route.
     */
    data class Hysteria2Connection(
        override val serverId: String,
        override val tier: NodeTier,
        val params: Hysteria2Params,
    ) : OfflineConnection {
        override val host: String get() = params.serverAddress
        override val port: Int get() = params.serverPort
    }
}
