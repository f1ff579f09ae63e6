/*
 * JSON body for the claim POST, with the code and its source. Both fields are required.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralClaimRequest(
    @SerialName("code") val code: String,
    @SerialName("source") val source: String,
)
