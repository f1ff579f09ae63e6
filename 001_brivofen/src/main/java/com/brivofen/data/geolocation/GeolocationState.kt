/*
 * Closed set of geolocation lookup states (unknown, loading, loaded with a GeolocationInfo,
 * failed), so an exhaustive when covers all four.
 */
package com.brivofen.data.geolocation

sealed class GeolocationState {
    data object Unknown : GeolocationState()
    data object Loading : GeolocationState()
    data class Loaded(val info: GeolocationInfo) : GeolocationState()
    data object Failed : GeolocationState()
}
