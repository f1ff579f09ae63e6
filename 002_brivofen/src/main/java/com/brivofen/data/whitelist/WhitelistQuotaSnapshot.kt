/*
 * Serializable record tying a user id and a source string to an optional quota; absent keys decode
 * as empty strings and null quota.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhitelistQuotaSnapshot(
    @SerialName("user_id") val userId: String = "",
    @SerialName("source") val source: String = "",
    @SerialName("quota") val quota: WhitelistQuotaDto? = null,
)
