package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the detailed server list. */
@Serializable
data class ServerDetail(
    @SerialName("server_id") val serverId: String,
    @SerialName("country_code") val countryCode: String? = null,
    @SerialName("ip_address") val ipAddress: String? = null,
    val location: String? = null,
    val city: String? = null,
    @SerialName("load_info") val loadInfo: ServerLoadInfo? = null,
    val protocols: List<ServerProtocolInfo> = emptyList(),
    val status: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val tier: String? = null,
    val features: List<String> = emptyList(),
    val locked: Boolean = false,
    @SerialName("whitelist_bypass") val whitelistBypass: Boolean = false,
    val xdrive: Boolean = false,
)
