/*
 * Serializable wrapper holding one token string, used as the data payload of
 * WorkingSetTokenResponse.
 */
package com.brivofen.data.workingset

import kotlinx.serialization.Serializable

@Serializable
data class WorkingSetTokenData(
    val token: String = "",
)
