/*
 * Serializable token reply holding a success flag and optional token data, both defaulted when
 * their fields are missing.
 */
package com.brivofen.data.workingset

import kotlinx.serialization.Serializable

@Serializable
data class WorkingSetTokenResponse(
    val success: Boolean = false,
    val data: WorkingSetTokenData? = null,
)
