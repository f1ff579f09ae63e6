package com.brivofen.data.billing

/**
 * Расширения маппинга wire-DTO → доменные модели биллинга.
 */

/** Плановая цена в копейках: `price`, иначе последняя активная RUB-строка `prices`, иначе 0. */
fun BillingPlanDto.toDomain(): BillingPlan? {
    // Uses planId when id is blank; if both are blank, the next line drops the plan.
    val resolvedId = id.ifBlank { planId }
    if (resolvedId.isBlank()) return null
    // Example: price null, prices = [active RUB 29900, active "rub" 39900] gives
    // BillingPrice("rub", 39900), because the later match wins and the currency keeps its wire
    // casing.
    val resolvedPrice = price?.toDomain()
        ?: prices.lastOrNull { it.active && it.currency.equals(CURRENCY_RUB, ignoreCase = true) }
            ?.let { BillingPrice(it.currency, it.amountMinor) }
        ?: BillingPrice("", 0L)
    return BillingPlan(resolvedId, name, tier, periodDays, resolvedPrice)
}

/**
 * A null receiver yields BillingPrice("", 0L).
 */
fun BillingPriceDto?.toDomain(): BillingPrice =
    BillingPrice(this?.currency ?: "", this?.amountMinor ?: 0L)

fun SubscriptionInfoDto.toDomain(): SubscriptionInfo = SubscriptionInfo(
    subscription = subscription?.toDomain(),
    billingHistory = billingHistory.map { it.toDomain() },
)

fun SubscriptionDto.toDomain(): BillingSubscription = BillingSubscription(
    status = status,
    statusLabel = statusLabel,
    planName = planName,
    purchaseDate = purchaseDate,
    currentPeriodEnd = currentPeriodEnd,
    premiumUntil = premiumUntil,
    daysRemaining = daysRemaining,
    periodDays = periodDays,
    isPremiumActive = isPremiumActive,
    autoRenew = autoRenew,
    cancelAtPeriodEnd = cancelAtPeriodEnd,
    price = price.toDomain(),
    gracePeriodEndsAt = gracePeriodEndsAt,
    displayOrigin = SubscriptionOrigin.fromWire(displayOrigin),
)

/** receiptUrl обрезается по краям; сохраняется только https-ссылка, иначе null. */
fun BillingHistoryItemDto.toDomain(): BillingHistoryItem = BillingHistoryItem(
    dateEpochSeconds = date,
    status = status,
    price = BillingPrice(currency, amountMinor),
    receiptUrl = receiptUrl.trim().takeIf { it.startsWith(HTTPS_PREFIX, ignoreCase = true) },
)

private const val HTTPS_PREFIX = "https://"
private const val CURRENCY_RUB = "RUB"

private const val WIRE_ORIGIN_PAYMENT = "payment"
private const val WIRE_ORIGIN_ADMIN_GRANT = "admin_grant"
private const val WIRE_ORIGIN_REFERRAL = "referral"
