package com.brivofen.data.network.probe

/**
 * Measures round-trip latency to a host by timing a socket connect — not a
 * full protocol handshake.
 */
interface LatencyProbe {
    /**
     * @return the measured connect time in milliseconds, or `null` if no
     * connection could be established within [timeoutMs].
     * Cancellation propagates; host resolution failures, refused or reset
     * connections and timeouts read as `null`.
     */
    suspend fun measureLatencyMs(host: String, port: Int, timeoutMs: Long): Int?
}
