package com.brivofen.data.server

/**
 * A device-local entry from the offline endpoints bundle.
 */
data class OfflineNode(
    val isCold: Boolean,
    val protocols: Set<ConcreteProtocol>,
    /** Null when the node carries no rank. */
    val rank: Int? = null,
    val soft: Boolean = false,
    val whitelist: Boolean = false,
)
