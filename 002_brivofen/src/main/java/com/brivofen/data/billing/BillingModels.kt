package com.brivofen.data.billing

internal fun BillingPlanDto.toDomain(): BillingPlan? {
    // A non-blank id wins, and planId is used only when id is blank; a plan with neither is
    // dropped by returning null.
    val resolvedId = id.ifBlank { planId }
    if (resolvedId.isBlank()) return null
    // Without an explicit price, fall back to the last active RUB catalog price.
    val currentPrice = price?.toDomain()
        ?: prices.lastOrNull { it.active && it.currency.equals(CURRENCY_RUB, ignoreCase = true) }
            ?.let { BillingPrice(currency = it.currency, amountMinor = it.amountMinor) }
        ?: BillingPrice(currency = "", amountMinor = 0L)
    return BillingPlan(
        id = resolvedId,
        name = name,
        tier = tier,
        periodDays = periodDays,
        price = currentPrice,
    )
}

/**
 * The receiver is nullable, so a missing price maps to an empty currency with zero minor units
 * rather than to null.
 */
internal fun BillingPriceDto?.toDomain(): BillingPrice =
    BillingPrice(
        currency = this?.currency.orEmpty(),
        amountMinor = this?.amountMinor ?: 0L,
        amountDecimal = this?.amountDecimal?.trim().orEmpty(),
    )

private const val HTTPS_PREFIX = "https://"
private const val STORE_PROVIDER_GOOGLE_PLAY = "google_play"
private const val PLAY_MANAGE_URL_PREFIX = "https://play.google.com/"
private const val CURRENCY_RUB = "RUB"

/**
 * Only Google Play records are kept; any other provider, compared after trimming and ignoring
 * case, yields null. A renewal time of zero or less becomes null, and the manage URL survives only
 * if it starts with the Play prefix.
 */
internal fun SubscriptionStoreDto.toDomain(): StoreSubscription? {
    if (!provider.trim().equals(STORE_PROVIDER_GOOGLE_PLAY, ignoreCase = true)) return null
    return StoreSubscription(
        state = StoreSubscriptionState.fromWire(state),
        autoRenew = autoRenew,
        basePlanId = basePlanId.trim(),
        renewsOrExpiresAt = renewsOrExpiresAt.takeIf { it > 0L },
        manageUrl = manageUrl.trim().takeIf { it.startsWith(PLAY_MANAGE_URL_PREFIX) },
    )
}

internal fun SubscriptionInfoDto.toDomain(): SubscriptionInfo =
    SubscriptionInfo(
        subscription = subscription?.toDomain(),
        billingHistory = billingHistory.map { it.toDomain() },
    )

internal fun SubscriptionDto.toDomain(): BillingSubscription =
    BillingSubscription(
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
        origin = SubscriptionOrigin.fromWire(displayOrigin),
        store = store?.toDomain(),
    )

private const val WIRE_ORIGIN_PAYMENT = "payment"
private const val WIRE_ORIGIN_ADMIN_GRANT = "admin_grant"
private const val WIRE_ORIGIN_REFERRAL = "referral"
private const val WIRE_ORIGIN_TRIAL = "trial"

internal fun BillingHistoryItemDto.toDomain(): BillingHistoryItem =
    BillingHistoryItem(
        date = date,
        status = status,
        price = BillingPrice(
            currency = currency,
            amountMinor = amountMinor,
            amountDecimal = amountDecimal.trim(),
        ),
        receiptUrl = receiptUrl.trim().takeIf { it.startsWith(HTTPS_PREFIX, ignoreCase = true) },
    )
