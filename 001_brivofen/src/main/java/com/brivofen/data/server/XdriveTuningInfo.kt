package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Optional tuning hints; every field defaults to 0 when absent. */
@Serializable
data class XdriveTuningInfo(
    @SerialName("segment_bytes") val segmentBytes: Int = 0,
    @SerialName("poll_interval_ms") val pollIntervalMs: Int = 0,
    @SerialName("max_poll_interval_ms") val maxPollIntervalMs: Int = 0,
    val concurrency: Int = 0,
    @SerialName("session_ttl_seconds") val sessionTtlSeconds: Int = 0,
)
