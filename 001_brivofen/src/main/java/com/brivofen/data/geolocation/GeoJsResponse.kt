package com.brivofen.data.geolocation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape of GeoJS: `{ ip, country_code, ..., longitude, latitude }`. */
@Serializable
internal data class GeoJsResponse(
    @SerialName("ip") val ip: String? = null,
    // GeoJS spells the field snake_case; everything else on this type is camelCase.
    @SerialName("country_code") val countryCode: String? = null,
    // Coordinates arrive as strings.
    @SerialName("latitude") val latitude: String? = null,
    @SerialName("longitude") val longitude: String? = null,
)
