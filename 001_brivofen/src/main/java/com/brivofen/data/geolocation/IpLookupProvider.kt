/*
 * Bundles an id and URL with a parser mapping response text to GeolocationInfo or null.
 */
package com.brivofen.data.geolocation

class IpLookupProvider(
    val id: String,
    val url: String,
    val parse: (String) -> GeolocationInfo?
)
