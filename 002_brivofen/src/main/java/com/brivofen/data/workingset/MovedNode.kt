package com.brivofen.data.workingset

/**
 * A node identified by [serverId] together with its document and
 * catalogue addresses; [signature] joins all three.
 */
data class MovedNode(
    val serverId: String,
    val documentAddress: String,
    val catalogueAddress: String,
) {
    /**
     * Recomputed on each read; nodes with equal fields give equal signatures.
     */
    val signature: String get() = "$serverId|$documentAddress|$catalogueAddress"
}
