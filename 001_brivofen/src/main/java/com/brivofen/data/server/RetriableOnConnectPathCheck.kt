package com.brivofen.data.server

import com.brivofen.data.network.isRetriableOnConnectPath

/** Retry gate for failures on the connect path. */
private object RetriableOnConnectPathCheck : (Throwable) -> Boolean {
    /**
     * Lets the check be passed as a (Throwable) -> Boolean predicate.
     */
    override fun invoke(error: Throwable): Boolean = isRetriableOnConnectPath(error)
}
