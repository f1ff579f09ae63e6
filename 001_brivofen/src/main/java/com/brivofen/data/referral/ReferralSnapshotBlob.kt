/*
 * Pairs a snake_case user id with an optional nested ReferralMeDto, which decodes to null when
 * missing.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralSnapshotBlob(
    @SerialName("user_id")
    val userId: String = "",
    val me: ReferralMeDto? = null,
)
