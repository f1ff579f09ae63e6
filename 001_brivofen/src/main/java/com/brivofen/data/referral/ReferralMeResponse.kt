package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `{ data }` envelope around [ReferralMeDto]. */
@Serializable
data class ReferralMeResponse(@SerialName("data") val data: ReferralMeDto? = null)
