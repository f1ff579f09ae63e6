package com.brivofen.data.billing

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore

/**
 * Persists the one in-flight subscription purchase. Stored entries that fail to decode, lack a plan id
 * or idempotency key, or are not subscriptions are treated as absent.
 */
class PendingPurchaseStore(
    private val preferencesStore: PreferencesStore,
) {
    suspend fun get(): PendingPurchase? = preferencesStore.getString(KEY_PENDING_PURCHASE)
        ?.let { raw -> runCatching { networkJson.decodeFromString<PendingPurchase>(raw) }.getOrNull() }
        ?.takeIf { it.planId.isNotBlank() && it.idempotencyKey.isNotBlank() && it.kind == PurchaseKind.SUBSCRIPTION.wire }
        ?.let {
            // Blank provider and payment method become null, so callers only need a null check,
            // never an empty-string check.
            it.copy(
                provider = it.provider?.takeIf { value -> value.isNotBlank() },
                paymentMethod = it.paymentMethod?.takeIf { value -> value.isNotBlank() },
            )
        }

    /**
     * Overwrites any earlier entry under the one key; a second purchase replaces the first.
     */
    suspend fun save(purchase: PendingPurchase) {
        preferencesStore.putString(KEY_PENDING_PURCHASE, networkJson.encodeToString(purchase))
    }

    suspend fun clear() {
        preferencesStore.remove(KEY_PENDING_PURCHASE)
    }

    private companion object {
        const val KEY_PENDING_PURCHASE: String = "billing_pending_purchase"
    }
}
