/*
 * Models one server entry decoded with kotlinx.serialization, holding optional per-protocol links,
 * rank, soft flag and access tier, plus a check for whether the entry can be used.
 */
package com.brivofen.data.workingset

import com.brivofen.data.server.XdriveConnectionInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so JSON missing any key still decodes; a missing server_id becomes
 * empty, which fails isUsable.
 */
@Serializable
data class HotNode(
    @SerialName("server_id") val serverId: String = "",
    val country: String? = null,
    val vless: String? = null,
    val hysteria2: String? = null,
    @SerialName("vless_xhttp") val vlessXhttp: String? = null,
    @SerialName("vless_bypass") val vlessBypass: String? = null,
    @SerialName("xdrive") val xdrive: XdriveConnectionInfo? = null,
    val rank: Int? = null,
    val soft: Boolean = false,
    @SerialName("tier") val accessTier: String? = null,
) {
    /** Usable when it has an id and at least one VLESS or Hysteria2 link. */
    fun isUsable(): Boolean =
        serverId.isNotBlank() && (!vless.isNullOrBlank() || !hysteria2.isNullOrBlank())
}
