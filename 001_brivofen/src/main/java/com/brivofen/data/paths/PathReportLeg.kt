/*
 * Serializable record for one leg of a reported path, where three fields use snake_case JSON names
 * and the optional ones default to null or zero.
 */
package com.brivofen.data.paths

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PathReportLeg(
    val position: Int,
    @SerialName("server_id") val serverId: String,
    val protocol: String,
    val outcome: String,
    @SerialName("skip_reason") val skipReason: String? = null,
    val proof: String? = null,
    val rank: Int? = null,
    @SerialName("elapsed_ms") val elapsedMs: Long = 0
)
