package com.brivofen.data.server

import kotlinx.serialization.Serializable

/**
 * A single cooldown row for one server and protocol pair. The cooldown
 * lasts until the [until] timestamp; [failCount] records how many
 * failures led to it.
 */
@Serializable
internal data class CooldownEntry(
    val serverId: String,
    val protocol: String,
    val until:    Long,
    val failCount: Int,
    /**
     * Last outcome classification. Defaulted to null so that entries
     * without an outcome still decode.
     */
    val outcome:   String? = null,
)
