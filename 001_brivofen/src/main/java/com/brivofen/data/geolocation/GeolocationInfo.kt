/*
 * Holds an IP address, uppercase country code and optional coordinates.
 */
package com.brivofen.data.geolocation

data class GeolocationInfo(
    val ip: String,
    val countryCode: String,
    val lat: Double? = null,
    val lon: Double? = null,
)
