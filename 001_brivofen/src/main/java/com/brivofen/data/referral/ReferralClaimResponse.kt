package com.brivofen.data.referral

import kotlinx.serialization.Serializable

/**
 * Body of a referral claim response. The `data` element is optional and
 * decodes to null when absent.
 */
@Serializable
internal data class ReferralClaimResponse(
    val data: ReferralClaimDto? = null,
)
