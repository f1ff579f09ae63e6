package com.brivofen.data.network.proxy

import kotlin.time.Clock

/** Forwarder URL with the time, in epoch milliseconds, at which it expires. */
data class CachedProxy(val url: String, val expiresAtMillis: Long) {
    /**
     * Expiry is inclusive, so at exactly expiresAtMillis the entry already counts as expired.
     */
    fun isExpired(now: Long = Clock.System.now().toEpochMilliseconds()): Boolean =
        now >= expiresAtMillis
}
