package com.brivofen.data.geolocation

/**
 * The geolocation of the device's apparent public egress point.
 */
data class GeolocationInfo(
    val ip: String,
    val countryCode: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val asn: Int? = null,
    val provider: String? = null,
    val vaultVpn: Boolean? = null,
)
