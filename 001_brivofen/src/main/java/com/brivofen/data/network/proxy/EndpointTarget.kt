package com.brivofen.data.network.proxy

/**
 * Describes how outbound HTTP should resolve a hostname.
 */
sealed class EndpointTarget {
    /**
     * Connect to the hostname itself, with no proxy in between.
     */
    data object Direct : EndpointTarget()

    /** Route through the proxy reachable at [baseUrl]. */
    data class Proxy(val baseUrl: String) : EndpointTarget()
}
