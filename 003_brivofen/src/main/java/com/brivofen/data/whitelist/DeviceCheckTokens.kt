/*
 * A serializable pair of tokens whose JSON keys use snake_case.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceCheckTokens(
    @SerialName("query_token") val queryToken: String,
    @SerialName("update_token") val updateToken: String
)
