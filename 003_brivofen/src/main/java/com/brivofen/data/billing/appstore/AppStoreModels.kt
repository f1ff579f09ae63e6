/*
 * Converts backend DTOs for App Store config, transactions and products into the domain types the
 * purchase code uses. Strings are trimmed, and entries that cannot be used are dropped or set to
 * null. webCheckoutOffer reads the offer from whichever of the two config states carries one.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.StoreSubscriptionState
import kotlin.time.Instant

/** The web checkout offer carried by the config state, if any. */
val AppStoreConfigState.webCheckoutOffer: AppStoreWebCheckoutOffer?
    get() = when (this) {
        is AppStoreConfigState.Enabled -> webCheckout
        is AppStoreConfigState.Disabled -> webCheckout
        else -> null
    }

/** Reduce the backend's shape to what the app acts on. The app-account token
 *  is trimmed, lowercased and must be a UUID; without a usable token or any
 *  product, no config is returned. */
fun AppStoreConfigDto.toDomain(): AppStoreConfig? {
    val token = appAccountToken.trim().lowercase()
    // distinctBy keeps the first plan for each productId, so a later duplicate is dropped.
    val products = products
        .mapNotNull { it.toDomain() }
        .distinctBy { it.productId }
    if (!enabled || !UUID_PATTERN.matches(token) || products.isEmpty()) return null
    // Only an Apple product page is kept as the manage URL.
    val manage = manageUrl.trim().takeIf { it.startsWith(APP_STORE_PAGES_PREFIX) }
    return AppStoreConfig(bundleId.trim(), token, products, manage)
}

/**
 * A missing or unparseable expiresAt becomes null instead of failing the conversion.
 */
fun AppStoreTransactionDto.toDomain(): AppStoreTransactionView =
    AppStoreTransactionView(
        state = StoreSubscriptionState.fromWire(state),
        entitled = entitled,
        autoRenew = autoRenew,
        expiresAt = expiresAt?.let(::parseInstant),
        planName = planName.trim(),
        productId = productId.trim(),
        environment = environment.trim(),
    )

private fun AppStoreProductDto.toDomain(): AppStoreProductPlan? {
    val id = productId.trim()
    if (id.isEmpty()) return null
    // A negative periodDays is clamped to 0.
    return AppStoreProductPlan(
        productId = id,
        planId = planId.trim(),
        planName = planName.trim(),
        periodDays = periodDays.coerceAtLeast(0),
    )
}

private fun parseInstant(raw: String): Instant? =
    runCatching { Instant.parse(raw.trim()) }.getOrNull()

private val UUID_PATTERN =
    Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

const val APP_STORE_PAGES_PREFIX = "https://apps.apple.com/"
