/*
 * Models a serialized working set of hot and cold node lists and exposes filtered views of the
 * nodes that pass their own usability check.
 */
package com.brivofen.data.workingset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Defaults let any field be absent from the JSON.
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
) {
    val usableHot: List<HotNode> get() = hot.filter { it.isUsable() }
    /**
     * A blank or missing ticket hides every cold node, even usable ones.
     */
    val usableCold: List<ColdNode> get() = if (ticket.isBlank()) emptyList() else cold.filter { it.isUsable() }
    /**
     * Reruns both filters on each read.
     */
    val isEmpty: Boolean get() = usableHot.isEmpty() && usableCold.isEmpty()
}
