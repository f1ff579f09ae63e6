package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ServerConfigData

import kotlinx.serialization.Serializable

/**
 * One vault record: the serialized secret plus just enough metadata to decide whether it may still
 * be used.
 */
@Serializable
data class CachedServerKey(
    val serverId: String,
    val protocol: ConcreteProtocol,
    val fetchedAtEpochMs: Long,
    val source: KeySource,
    val data: ServerConfigData,
) {
    /**
     * A record is usable if it is at most 6 days old and stamped no more than 5 minutes after
     * [nowEpochMs].
     */
    fun isUsableAt(nowEpochMs: Long): Boolean {
        val age = nowEpochMs - fetchedAtEpochMs
        // 518,400,000 ms is 6 × 86,400,000, six days. Negative age means a future stamp, tolerated
        // up to 300,000 ms, five minutes.
        return age <= 518_400_000L && -age <= 300_000L
    }

    /** Keeps the credentials in [data] out of logs and crash reports. */
    override fun toString(): String =
        "CachedServerKey(${serverId}/${protocol}, source=${source}, <redacted>)"
}
