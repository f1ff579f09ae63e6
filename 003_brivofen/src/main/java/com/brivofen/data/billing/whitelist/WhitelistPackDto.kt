package com.brivofen.data.billing.whitelist

import com.brivofen.data.billing.BillingPriceDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One whitelist pack as the backend ships it over the wire. The shared
 * `BillingPriceDto` carries the price.
 */
@Serializable
internal data class WhitelistPackDto(
    @SerialName("id") val id: String = "",
    @SerialName("code") val code: String = "",
    @SerialName("kind") val kind: String = "",
    @SerialName("bytes") val bytes: Long = 0,
    @SerialName("price") val price: BillingPriceDto? = null,
    @SerialName("savings_percent") val savingsPercent: Int = 0,
)
