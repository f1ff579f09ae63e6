/*
 * Serializable form of a billing plan, with snake_case keys mapped by SerialName; every field has
 * a default, so absent fields decode as empty, zero or null.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingPlanDto(
    val id: String = "",
    @SerialName("plan_id") val planId: String = "",
    val name: String = "",
    val tier: String = "",
    @SerialName("period_days") val periodDays: Int = 0,
    val price: BillingPriceDto? = null,
    val prices: List<BillingCatalogPriceDto> = emptyList(),
)
