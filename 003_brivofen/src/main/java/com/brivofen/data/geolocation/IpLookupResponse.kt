/*
 * Holds a success flag plus an optional record; absent keys decode as false and null.
 */
package com.brivofen.data.geolocation

import kotlinx.serialization.Serializable

@Serializable
internal data class IpLookupResponse(
    val success: Boolean = false,
    val data: IpLookupDto? = null,
)
