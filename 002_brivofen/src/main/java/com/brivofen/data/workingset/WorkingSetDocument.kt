/*
 * Decodes a working-set payload and exposes filtered views of its hot and cold nodes; a cold node
 * counts only when the ticket is non-blank.
 */
package com.brivofen.data.workingset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so absent JSON keys decode to these values.
 */
@Serializable
data class WorkingSetDocument(
    @SerialName("issued_at") val issuedAt: Long = 0L,
    val ticket: String = "",
    @SerialName("snapshot_id") val snapshotId: String? = null,
    @SerialName("order_rev") val orderRev: Long? = null,
    @SerialName("refresh_after") val refreshAfter: Long? = null,
    val hot: List<HotNode> = emptyList(),
    val cold: List<ColdNode> = emptyList(),
    val openflux: JsonElement? = null,
    @SerialName("whitelist_quota") val whitelistQuota: JsonElement? = null,
    val version: JsonElement? = null,
) {
    /**
     * Refiltered on every read; the result is not cached.
     */
    val usableHot: List<HotNode>
        get() = hot.filter { it.isUsable() }

    // Cold nodes are only usable when a ticket is present.
    val usableCold: List<ColdNode>
        get() = if (ticket.isBlank()) emptyList() else cold.filter { it.isUsable() }

    /**
     * A document whose only nodes are cold ones, with a blank ticket, counts as empty.
     */
    fun isEmpty(): Boolean = usableHot.isEmpty() && usableCold.isEmpty()
}
