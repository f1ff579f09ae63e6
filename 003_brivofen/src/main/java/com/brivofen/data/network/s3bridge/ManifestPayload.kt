/*
 * Holds the decoded fields of a serialized document: version, environment, sequence number, issue,
 * expiry and server times, request size, keys, response base, tickets and poll schedule.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent field decodes as zero, an empty string or list, or a
 * default PollSchedule, and the SerialName keys are snake_case.
 */
@Serializable
class ManifestPayload(
    val v: Int = 0,
    val env: String = "",
    val seq: Long = 0L,
    @SerialName("issued_at") val issuedAt: Long = 0L,
    @SerialName("expires_at") val expiresAt: Long = 0L,
    @SerialName("server_time") val serverTime: Long = 0L,
    @SerialName("request_size") val requestSize: Int = 0,
    val keys: List<ManifestKey> = emptyList(),
    @SerialName("response_base") val responseBase: String = "",
    val tickets: List<BridgeTicket> = emptyList(),
    val poll: PollSchedule = PollSchedule(),
)
