/*
 * Pairs a raw forwarder directory body with the layer that supplied it.
 */
package com.brivofen.data.network.proxy

data class CachedDirectory(val body: String, val source: DirectorySource)
