package com.brivofen.data.network.ktor

import com.brivofen.data.network.proxy.EndpointTarget

/**
 * Source of truth for where outgoing API requests should be sent.
 *
 * The client constructs its requests against the canonical base URL. When the
 * rewriter reports [EndpointTarget.Proxy] with an HTTPS base URL, the
 * [EndpointRewritePlugin] swaps the request's protocol, host and port for the
 * proxy's.
 */
interface EndpointRewriter {

    /**
     * Returns the target the next request should be sent to, loading it if it
     * hasn't been loaded yet.
     */
    suspend fun resolve(): EndpointTarget

    /**
     * Non-suspending fast path. Returns the most recently resolved target, or
     * `null` if a suspending [resolve] call is still required. The plugin uses
     * this first and falls back to [resolve] only when `null` is returned.
     */
    fun cachedNow(): EndpointTarget?

    /**
     * Mark the current endpoint as failed.
     */
    suspend fun invalidate()
}
