package com.brivofen.data.network.proxy

/**
 * Built-in proxy fleet URLs for dev and release builds.
 */
object ProxyFleetDefaults {
    /** Comma-separated directory bucket base URLs (no trailing filename). */
    fun directoryPrimaryCsv(dev: Boolean): String =
        if (dev) {
            "https://config-dev-eu.example/,https://config-dev-us.example/"
        } else {
            "https://config-eu.example/,https://config-us.example/"
        }

    /** Comma-separated forwarder base URLs. */
    fun bootstrapForwardersCsv(dev: Boolean): String =
        if (dev) {
            "https://forwarder-dev-eu.example/"
        } else {
            "https://forwarder-eu.example/"
        }
}
