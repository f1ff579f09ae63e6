/*
 * Serializable device metadata where an absent limit decodes as null and an absent family_pooled
 * as false.
 */
package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicesMetaDto(
    @SerialName("limit") val limit: Int? = null,
    @SerialName("family_pooled") val familyPooled: Boolean = false,
)
