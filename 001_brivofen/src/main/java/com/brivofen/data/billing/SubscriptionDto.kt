/*
 * Holds one subscription's state decoded from JSON, mapping snake_case keys to properties
 * alongside a nested price, timestamps, day counts and status flags.
 */
package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes as an empty string, zero, false or null
 * instead of failing, and a missing timestamp looks the same as 0.
 */
@Serializable
data class SubscriptionDto(
    @SerialName("status") val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("plan_name") val planName: String = "",
    @SerialName("purchase_date") val purchaseDate: Long = 0L,
    @SerialName("current_period_end") val currentPeriodEnd: Long = 0L,
    @SerialName("premium_until") val premiumUntil: Long = 0L,
    @SerialName("days_remaining") val daysRemaining: Int = 0,
    @SerialName("period_days") val periodDays: Int = 0,
    @SerialName("is_premium_active") val isPremiumActive: Boolean = false,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("cancel_at_period_end") val cancelAtPeriodEnd: Boolean = false,
    @SerialName("price") val price: BillingPriceDto? = null,
    @SerialName("grace_period_ends_at") val gracePeriodEndsAt: Long = 0L,
    @SerialName("display_origin") val displayOrigin: String = ""
)
