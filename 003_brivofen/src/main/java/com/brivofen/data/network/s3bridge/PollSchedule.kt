/*
 * Serializable millisecond settings, initial, maximum and deadline, read from snake_case JSON
 * keys; each defaults to zero.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PollSchedule(
	@SerialName("initial_ms") val initialMs: Long = 0L,
	@SerialName("max_ms") val maxMs: Long = 0L,
	@SerialName("deadline_ms") val deadlineMs: Long = 0L,
)
