/*
 * Decodes a response listing countries; a missing countries field becomes an empty list.
 */
package com.brivofen.data.server

import kotlinx.serialization.Serializable

@Serializable
data class MultiHopCountriesResponse(
    val countries: List<CountryAvailability> = emptyList(),
)
