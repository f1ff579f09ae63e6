/*
 * JSON form of the play and web links, where a missing key decodes as an empty string.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralLinksDto(
    @SerialName("play") val play: String = "",
    @SerialName("web") val web: String = "",
)
