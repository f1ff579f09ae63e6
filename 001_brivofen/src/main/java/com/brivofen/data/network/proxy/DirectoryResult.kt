package com.brivofen.data.network.proxy

/** Forwarder list, tagged with the layer that supplied it. */
data class DirectoryResult(val forwarders: List<String>, val source: DirectorySource)
