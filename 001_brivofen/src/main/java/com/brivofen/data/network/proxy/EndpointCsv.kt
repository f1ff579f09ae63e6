package com.brivofen.data.network.proxy

/** Comma-separated base URLs, as [ProxyFleetDefaults] gives them. */
internal object EndpointCsv {
    /** Trimmed entries without trailing slashes; blank entries are dropped. */
    fun parse(csv: String): List<String> =
        csv.split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
}
