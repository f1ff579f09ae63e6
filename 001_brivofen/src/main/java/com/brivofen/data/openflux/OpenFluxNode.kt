package com.brivofen.data.openflux

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One selectable egress region (a server + country). */
@Serializable
data class OpenFluxNode(
    @SerialName("server_id") val serverId: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val city: String = "",
    val region: String = "",
    val available: Boolean = false,
)
