/*
 * Converts server DTOs into billing domain models and trims every string field. A config maps to
 * null when it has no usable product, account or plan.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.data.billing.StoreSubscriptionState
import kotlin.time.Instant

fun GooglePlayConfigDto.toDomain(): GooglePlayConfig? {
    val product = productId.trim()
    val account = obfuscatedAccountId.trim()
    // Plans with a blank base plan id are dropped, and when base plan ids repeat, the first plan
    // is kept.
    val offered = plans.mapNotNull { it.toDomain() }.distinctBy { it.basePlanId }
    // For example, an enabled config whose plans all have blank base plan ids yields null, while a
    // blank package name is still accepted.
    if (!enabled || product.isEmpty() || account.isEmpty() || offered.isEmpty()) return null
    return GooglePlayConfig(
        packageName = packageName.trim(),
        productId = product,
        obfuscatedAccountId = account,
        plans = offered,
        offerTag = offerTag.trim().ifEmpty { null },
    )
}

internal fun GooglePlayPurchaseDto.toDomain(): PlayPurchaseView =
    PlayPurchaseView(
        state = StoreSubscriptionState.fromWire(state),
        entitled = entitled,
        autoRenew = autoRenew,
        expiresAt = expiryTime?.let { parseInstant(it) },
        planName = planName.trim(),
        basePlanId = basePlanId.trim(),
        acknowledged = acknowledged,
    )

private fun GooglePlayPlanDto.toDomain(): GooglePlayPlan? {
    val basePlan = basePlanId.trim()
    if (basePlan.isEmpty()) return null
    return GooglePlayPlan(
        planId = planId.trim(),
        planName = planName.trim(),
        basePlanId = basePlan,
        periodDays = periodDays.coerceAtLeast(0),
    )
}

@Suppress("TooGenericExceptionCaught")
private fun parseInstant(raw: String): Instant? = runCatching { Instant.parse(raw.trim()) }.getOrNull()
