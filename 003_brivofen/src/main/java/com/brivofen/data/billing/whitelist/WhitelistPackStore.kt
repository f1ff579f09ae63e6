/*
 * Keeps at most one pending whitelist-pack purchase as JSON under a single preferences key. save
 * overwrites it, get decodes and checks it, and clear removes it.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore

private const val KEY_PENDING_WHITELIST_PACK = "billing_pending_whitelist_pack_v1"

class WhitelistPackStore(
    private val preferencesStore: PreferencesStore,
) {
    suspend fun get(): PendingWhitelistPack? {
        val raw = preferencesStore.getString(KEY_PENDING_WHITELIST_PACK) ?: return null
        val parsed = runCatching {
            networkJson.decodeFromString(PendingWhitelistPack.serializer(), raw)
        }.getOrNull()
        // A record that fails to decode, or has a blank pack id or idempotency key, is returned as
        // null instead of throwing, so callers only get usable records.
        if (parsed == null || parsed.packId.isBlank() || parsed.idempotencyKey.isBlank()) return null
        // Blank optional fields are normalized to null.
        return parsed.copy(
            provider = parsed.provider?.takeIf { it.isNotBlank() },
            paymentMethod = parsed.paymentMethod?.takeIf { it.isNotBlank() },
        )
    }

    suspend fun save(record: PendingWhitelistPack) {
        preferencesStore.putString(
            KEY_PENDING_WHITELIST_PACK,
            networkJson.encodeToString(PendingWhitelistPack.serializer(), record),
        )
    }

    suspend fun clear() {
        preferencesStore.remove(KEY_PENDING_WHITELIST_PACK)
    }
}
