package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Page of detailed server entries with optional total count and a more-available flag. */
@Serializable
data class DetailedServerListData(
    val servers: List<ServerDetail> = emptyList(),
    @SerialName("total_count") val totalCount: Int? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
)
