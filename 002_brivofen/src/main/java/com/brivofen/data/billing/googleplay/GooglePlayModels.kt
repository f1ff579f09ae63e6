package com.brivofen.data.billing.googleplay

import com.brivofen.data.billing.StoreSubscriptionState
import kotlin.time.Instant

/** Turns the wire config into the dialog's model; null = treat as not offering Google Play. */
internal fun GooglePlayConfigDto.toDomain(): GooglePlayConfig? {
    // Trimming first makes a whitespace-only id count as empty.
    val product = productId.trim()
    val account = obfuscatedAccountId.trim()
    // The first plan for each base plan id is kept, and plans whose id is blank are already
    // dropped.
    val offered = plans.mapNotNull { it.toDomain() }.distinctBy { it.basePlanId }
    // Selling needs the flag, a product id, an account id and at least one plan.
    if (!enabled || product.isEmpty() || account.isEmpty() || offered.isEmpty()) return null
    return GooglePlayConfig(
        packageName = packageName.trim(),
        productId = product,
        obfuscatedAccountId = account,
        plans = offered,
    )
}

/** Turns the wire snapshot into the dialog's model. */
internal fun GooglePlayPurchaseDto.toDomain(): PlayPurchaseView = PlayPurchaseView(
    state = StoreSubscriptionState.fromWire(state),
    entitled = entitled,
    autoRenewing = autoRenew,
    expiryAt = expiryTime?.let(::parseInstant),
    planName = planName.trim(),
    basePlanId = basePlanId.trim(),
    acknowledged = acknowledged,
)

private fun GooglePlayPlanDto.toDomain(): GooglePlayPlan? {
    val basePlan = basePlanId.trim()
    // A plan without a base plan id is dropped.
    if (basePlan.isEmpty()) return null
    // A negative period is clamped to 0.
    return GooglePlayPlan(
        planId = planId.trim(),
        planName = planName.trim(),
        basePlanId = basePlan,
        periodDays = periodDays.coerceAtLeast(0),
    )
}

// An unparseable timestamp becomes null.
private fun parseInstant(raw: String): Instant? = runCatching { Instant.parse(raw.trim()) }.getOrNull()
