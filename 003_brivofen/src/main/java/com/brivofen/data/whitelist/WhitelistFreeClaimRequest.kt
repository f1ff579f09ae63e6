/*
 * Serializable claim body whose two optional device fields default to null and use snake_case JSON
 * keys.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhitelistFreeClaimRequest(
    @SerialName("android_id_hash") val androidIdHash: String? = null,
    @SerialName("device_check") val deviceCheck: DeviceCheckTokens? = null,
)
