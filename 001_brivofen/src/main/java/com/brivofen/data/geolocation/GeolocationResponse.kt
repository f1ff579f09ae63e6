/*
 * Decodes a JSON geolocation reply with kotlinx.serialization; every field defaults to null, so
 * absent keys decode without error.
 */
package com.brivofen.data.geolocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class GeolocationResponse(
    val ip: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val error: Boolean? = null
)
