/*
 * Holds one decoded IP lookup record. Every field has a default, so JSON missing any key still
 * decodes, and vaultVpn stays null when absent.
 */
package com.brivofen.data.geolocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IpLookupDto(
    val ip: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val asn: Long = 0,
    val provider: String = "",
    @SerialName("vaultvpn") val vaultVpn: Boolean? = null,
)
