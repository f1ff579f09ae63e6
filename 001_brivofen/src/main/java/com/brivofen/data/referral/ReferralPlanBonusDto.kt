package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Бонус по реферальной ссылке для одного тарифа: идентификатор и название
 * тарифа и число дополнительных дней [days]. Отсутствующие в ответе поля
 * получают значения по умолчанию.
 */
@Serializable
data class ReferralPlanBonusDto(
    @SerialName("plan_id") val planId: String = "",
    @SerialName("plan_name") val planName: String = "",
    @SerialName("days") val days: Int = 0,
)
