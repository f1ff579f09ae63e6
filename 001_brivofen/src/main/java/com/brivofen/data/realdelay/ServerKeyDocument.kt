/*
 * Serializable record of cached server keys for one owner, stamped with a format version that
 * defaults to 1.
 */
package com.brivofen.data.realdelay

import kotlinx.serialization.Serializable

@Serializable
data class ServerKeyDocument(
    val v: Int = VERSION,
    val owner: String,
    val keys: List<CachedServerKey> = emptyList(),
) {
    companion object {
        const val VERSION = 1
    }
}
