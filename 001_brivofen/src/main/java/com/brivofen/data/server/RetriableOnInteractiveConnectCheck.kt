/*
 * Exposes isRetriableOnInteractiveConnect as a reusable (Throwable) -> Boolean value to pass as a
 * predicate.
 */
package com.brivofen.data.server

import com.brivofen.data.network.isRetriableOnInteractiveConnect

private object RetriableOnInteractiveConnectCheck : (Throwable) -> Boolean {
    override fun invoke(t: Throwable): Boolean = isRetriableOnInteractiveConnect(t)
}
