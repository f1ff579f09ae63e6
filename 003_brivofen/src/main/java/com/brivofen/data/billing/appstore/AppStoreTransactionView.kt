/*
 * Holds one App Store subscription's state, entitlement, renewal flag, optional expiry and product
 * details as plain values.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.StoreSubscriptionState
import kotlin.time.Instant

data class AppStoreTransactionView(
    val state: StoreSubscriptionState,
    val entitled: Boolean,
    val autoRenew: Boolean,
    val expiresAt: Instant?,
    val planName: String,
    val productId: String,
    val environment: String,
)
