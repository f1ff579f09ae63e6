/*
 * Holds one channel decoded by kotlinx.serialization from snake_case JSON keys; the defaults let
 * missing fields decode as zero, empty or null.
 */
package com.brivofen.data.openflux

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenFluxChannel(
    @SerialName("channel_id") val channelId: Long = 0,
    @SerialName("server_id") val serverId: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val city: String = "",
    val generation: Long = 0,
    val status: String = "",
    @SerialName("node_state") val nodeState: String = "",
    val link: String? = null,
    val config: OpenFluxChannelConfig? = null,
    @SerialName("valid_until") val validUntil: String? = null,
) {
    /**
     * Requires an exact, case-sensitive "active" status and a config whose isUsable() returns
     * true; a null config gives null == true, so the result is false.
     */
    val isUsable: Boolean
        get() = status == STATUS_ACTIVE && config?.isUsable() == true

    companion object {
        const val STATUS_ACTIVE = "active"
    }
}
