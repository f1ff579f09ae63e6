/*
 * Serializable quota reply whose keys, when absent, decode as success false and null data.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhitelistQuotaResponse(
    @SerialName("success") val success: Boolean = false,
    @SerialName("data") val data: WhitelistQuotaDto? = null,
)
