/*
 * Holds a config reply: a success flag, with data null when omitted.
 */
package com.brivofen.data.server

import kotlinx.serialization.Serializable

@Serializable
data class XdriveConfigResponse(
    val success: Boolean,
    val data: XdriveConfigData? = null
)
