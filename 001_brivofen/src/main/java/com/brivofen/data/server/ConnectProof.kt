package com.brivofen.data.server

/**
 * How much a connect proved about the node: `bytes` = traffic moved;
 * `status_only` = only a status check answered.
 */
enum class ConnectProof(val wire: String) {
    /**
     * The wire string is the value sent, not the constant name.
     */
    BYTES("bytes"),
    STATUS_ONLY("status_only"),
}
