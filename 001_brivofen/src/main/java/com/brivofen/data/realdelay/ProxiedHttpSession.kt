package com.brivofen.data.realdelay

/** An HTTP session tunnelled through a local proxy. */
interface ProxiedHttpSession : AutoCloseable {
    /** Issues one GET to [url] through the proxy with an overall timeout of [timeoutMs] milliseconds,
     * and returns the probe outcome. */
    suspend fun get(url: String, timeoutMs: Long): HttpProbe
}
