package com.brivofen.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Состояние подписки уровня магазина.
 *
 * `renews_or_expires_at` — момент следующего продления или окончания доступа.
 *
 * Поля, которых нет в ответе, по умолчанию дают пустую строку/`false`/`0`/`null`.
 */
@Serializable
data class SubscriptionStoreDto(
    @SerialName("provider") val provider: String = "",
    @SerialName("state") val state: String = "",
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("base_plan_id") val basePlanId: String = "",
    @SerialName("product_id") val productId: String = "",
    @SerialName("renews_or_expires_at") val renewsOrExpiresAt: Long = 0L,
    @SerialName("manage_url") val manageUrl: String = "",
    @SerialName("offer_phase") val offerPhase: String = "",
    @SerialName("renewal_price") val renewalPrice: BillingPriceDto? = null,
)
