/*
 * Response envelope that wraps the cleanup result; its data field may be null.
 */
package com.brivofen.data.devices

import kotlinx.serialization.Serializable

@Serializable
data class LimitCleanupResponse(
    val data: LimitCleanupData?,
)
