/*
 * Wraps another EndpointRewriter so holders of this wrapper can read and resolve the target
 * without dropping the delegate's cached endpoint.
 */
package com.brivofen.data.push

import com.brivofen.data.network.ktor.EndpointRewriter
import com.brivofen.data.network.proxy.EndpointTarget

/** Passes lookups through to [delegate] but ignores invalidation requests. */
internal class ReadOnlyEndpointRewriter(
    private val delegate: EndpointRewriter,
) : EndpointRewriter {
    override fun cachedNow(): EndpointTarget? = delegate.cachedNow()

    override suspend fun resolve(): EndpointTarget = delegate.resolve()

    /**
     * Returns without calling the delegate.
     */
    override suspend fun invalidate() = Unit
}
