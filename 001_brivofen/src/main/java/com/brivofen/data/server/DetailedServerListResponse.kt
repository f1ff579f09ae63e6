/*
 * Serializable reply wrapper holding a success flag, with data defaulting to null when omitted.
 */
package com.brivofen.data.server

import kotlinx.serialization.Serializable

@Serializable
data class DetailedServerListResponse(
    val success: Boolean,
    val data: DetailedServerListData? = null
)
