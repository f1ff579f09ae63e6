package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка абонемента с бэка */
@Serializable
data class SubscriptionDto(
    @SerialName("status") val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("plan_name") val planName: String = "",
    @SerialName("purchase_date") val purchaseDate: Long = 0,
    @SerialName("current_period_end") val currentPeriodEnd: Long = 0,
    @SerialName("premium_until") val premiumUntil: Long = 0,
    @SerialName("days_remaining") val daysRemaining: Int = 0,
    @SerialName("period_days") val periodDays: Int = 0,
    @SerialName("is_premium_active") val isPremiumActive: Boolean = false,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("cancel_at_period_end") val cancelAtPeriodEnd: Boolean = false,
    @SerialName("price") val price: BillingPriceDto? = null,
    @SerialName("grace_period_ends_at") val gracePeriodEndsAt: Long = 0,
    @SerialName("display_origin") val displayOrigin: String = "",
    @SerialName("store") val store: SubscriptionStoreDto? = null,
)
