/*
 * Holds a node's cold flag, protocol set, optional rank and three false-defaulting flags.
 */
package com.brivofen.data.server

data class OfflineNode(
    val isCold: Boolean,
    val protocols: Set<ConcreteProtocol>,
    val rank: Int? = null,
    val soft: Boolean = false,
    val whitelist: Boolean = false,
    val masque: Boolean = false,
)
