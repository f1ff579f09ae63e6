package com.brivofen.data.realdelay

/**
 * Opens a [ProxiedHttpSession] through the local proxy on [port] using [credentials].
 */
interface ProxiedHttpFactory {
    /**
     * The returned session is AutoCloseable, and the caller must close it.
     */
    fun open(port: Int, credentials: ProxyCredentials): ProxiedHttpSession
}
