/*
 * Maps billing wire DTOs to domain models, blanking or dropping values that fail checks instead of
 * throwing. The SubscriptionInfoDto mapping fans out to the subscription and history mappers, and
 * the subscription mapper in turn uses the price, origin and store mappers. Store provider and
 * offer-phase tokens are trimmed and lowercased before matching. An unknown provider drops the
 * whole store block, while an unknown offer phase only becomes null.
 */
package com.brivofen.data.billing

private const val HTTPS_PREFIX = "https://"
private const val STORE_PROVIDER_GOOGLE_PLAY = "google_play"
private const val STORE_PROVIDER_APP_STORE = "app_store"
private const val PLAY_MANAGE_URL_PREFIX = "https://play.google.com/"
private const val APP_STORE_MANAGE_URL_PREFIX = "https://apps.apple.com/"
/**
 * Matched case-insensitively, so "rub" in `prices[]` also qualifies.
 */
private const val CURRENCY_RUB = "RUB"
private const val WIRE_ORIGIN_PAYMENT = "payment"
private const val WIRE_ORIGIN_ADMIN_GRANT = "admin_grant"
private const val WIRE_ORIGIN_REFERRAL = "referral"
private const val WIRE_ORIGIN_TRIAL = "trial"

/**
 * Maps a catalogue entry to the domain [BillingPlan]. Returns null when neither `id` nor `planId`
 * is set. [BillingPlan.id] is the uuid (`id`), falling back to the slug `planId`;
 * [BillingPlan.price] falls back from the `price` object to the last active RUB entry in
 * `prices[]`, then to an empty price.
 */
fun BillingPlanDto.toDomain(): BillingPlan? {
    // ifBlank treats whitespace-only as unset: id "  " with planId "pro_30" gives "pro_30", and
    // both blank returns null from the whole function.
    val resolvedId = id.ifBlank { planId }.ifBlank { return null }
    // A present `price` object always wins, even with null fields (it becomes "" / 0), so
    // `prices[]` is read only when `price` is null. Example: entries RUB active 19900, RUB
    // inactive 9900, RUB active 29900 resolve to 29900, the last active one. The fallback passes
    // no amountDecimal.
    val resolvedPrice = price?.toDomain()
        ?: prices
            .lastOrNull { it.active && it.currency.equals(CURRENCY_RUB, ignoreCase = true) }
            ?.let { BillingPrice(it.currency, it.amountMinor) }
        ?: BillingPrice("", 0)
    return BillingPlan(
        id = resolvedId,
        name = name,
        tier = tier,
        periodDays = periodDays,
        price = resolvedPrice,
    )
}

/** Null fields degrade to "" / 0. */
fun BillingPriceDto?.toDomain(): BillingPrice = BillingPrice(
    currency = this?.currency.orEmpty(),
    amountMinor = this?.amountMinor ?: 0,
    amountDecimal = this?.amountDecimal?.trim().orEmpty(),
)

/**
 * Maps the wire DTO to the domain [StoreSubscription]. Returns null for an unknown provider; a
 * manage URL that doesn't start with the store's own prefix is dropped, as are a non-positive
 * renewal time and an empty renewal price.
 */
fun SubscriptionStoreDto.toDomain(): StoreSubscription? {
    // " Google_Play " matches GOOGLE_PLAY. The else branch returns null from the function, not
    // just from the when.
    val provider = when (this.provider.trim().lowercase()) {
        STORE_PROVIDER_GOOGLE_PLAY -> StoreProvider.GOOGLE_PLAY
        STORE_PROVIDER_APP_STORE -> StoreProvider.APP_STORE
        else -> return null
    }
    // The when is exhaustive over the enum, so a new StoreProvider value will not compile until it
    // gets a prefix here.
    val manageUrlPrefix = when (provider) {
        StoreProvider.GOOGLE_PLAY -> PLAY_MANAGE_URL_PREFIX
        StoreProvider.APP_STORE -> APP_STORE_MANAGE_URL_PREFIX
    }
    return StoreSubscription(
        provider = provider,
        state = StoreSubscriptionState.fromWire(this.state),
        autoRenew = this.autoRenew,
        basePlanId = this.basePlanId.trim(),
        renewsOrExpiresAtEpochSeconds = renewsOrExpiresAt.takeIf { it > 0L },
        manageUrl = manageUrl.trim()
            .takeIf { it.startsWith(manageUrlPrefix) },
        productId = this.productId.trim(),
        offerPhase = StoreOfferPhase.fromWire(this.offerPhase),
        renewalPrice = renewalPrice?.toDomain()
            ?.takeIf { it.amountMinor > 0L && it.currency.isNotBlank() },
    )
}

/**
 * History items map one to one and keep their wire order.
 */
fun SubscriptionInfoDto.toDomain(): SubscriptionInfo = SubscriptionInfo(
    subscription = subscription?.toDomain(),
    history = billingHistory.map { it.toDomain() },
)

/**
 * Most fields pass through unchanged. A null `price` still yields a "" / 0 price, and origin is
 * read from displayOrigin.
 */
fun SubscriptionDto.toDomain(): BillingSubscription = BillingSubscription(
    status = status,
    statusLabel = statusLabel,
    planName = planName,
    purchaseDateEpochSeconds = purchaseDate,
    currentPeriodEndEpochSeconds = currentPeriodEnd,
    premiumUntilEpochSeconds = premiumUntil,
    daysRemaining = daysRemaining,
    periodDays = periodDays,
    isPremiumActive = isPremiumActive,
    autoRenew = autoRenew,
    cancelAtPeriodEnd = cancelAtPeriodEnd,
    price = price.toDomain(),
    gracePeriodEndsAtEpochSeconds = gracePeriodEndsAt,
    origin = SubscriptionOrigin.fromWire(displayOrigin),
    store = store?.toDomain(),
)

fun BillingHistoryItemDto.toDomain(): BillingHistoryItem = BillingHistoryItem(
    dateEpochSeconds = date,
    status = status,
    price = BillingPrice(
        currency = currency,
        amountMinor = amountMinor,
        amountDecimal = amountDecimal.trim(),
    ),
    receiptUrl = receiptUrl.trim().takeIf { it.startsWith(HTTPS_PREFIX, ignoreCase = true) },
    offerPhase = StoreOfferPhase.fromWire(offerPhase),
)
