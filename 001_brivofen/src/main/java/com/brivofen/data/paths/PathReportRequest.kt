/*
 * Serializable request body for one path report, carrying episode and snapshot identifiers, ranks,
 * an outcome, elapsed time and plan legs.
 */
package com.brivofen.data.paths

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Several properties map to snake_case JSON keys; when decoding, a missing key with a default
 * takes its null or empty value, while episode_id, country, outcome and elapsed_ms are required.
 */
@Serializable
data class PathReportRequest(
    @SerialName("episode_id") val episodeId: String,
    @SerialName("snapshot_id") val snapshotId: String? = null,
    @SerialName("order_rev") val orderRev: Long? = null,
    val country: String,
    @SerialName("head_rank") val headRank: Int? = null,
    @SerialName("exec_rank") val execRank: Int? = null,
    val outcome: String,
    val proof: String? = null,
    @SerialName("elapsed_ms") val elapsedMs: Long,
    val plan: List<PathReportLeg> = emptyList(),
)
