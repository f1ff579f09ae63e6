/*
 * Caches one whitelist quota snapshot as JSON in preferences, tied to the user who saved it. save
 * stores the user id, the source name and the DTO. load reverses this and returns null if anything
 * is missing, fails to parse or does not match. clear removes both the current key and the legacy
 * key.
 */
package com.brivofen.data.whitelist

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore

internal class WhitelistQuotaStore(
    private val preferencesStore: PreferencesStore,
) {
    suspend fun load(userId: String): WhitelistQuota? {
        val raw = preferencesStore.getString(KEY_SNAPSHOT) ?: return null
        val snapshot = runCatching { networkJson.decodeFromString<WhitelistQuotaSnapshot>(raw) }.getOrNull()
            ?: return null

        // A snapshot saved for another user, or with a blank id, counts as absent, so one account
        // never gets another account's quota.
        if (snapshot.userId.isBlank() || snapshot.userId != userId) return null
        // The source is matched by enum name, so a stored name that no longer exists drops the
        // whole snapshot.
        val source = WhitelistQuotaSource.entries.firstOrNull { it.name == snapshot.source } ?: return null
        val quota = snapshot.quota ?: return null
        return quota.toDomain(source)
    }

    suspend fun save(userId: String, quota: WhitelistQuota) {
        val snapshot = WhitelistQuotaSnapshot(
            userId = userId,
            source = quota.source.name,
            quota = quota.toDto(),
        )
        preferencesStore.putString(
            KEY_SNAPSHOT,
            networkJson.encodeToString<WhitelistQuotaSnapshot>(snapshot),
        )
    }

    suspend fun clear() {
        preferencesStore.remove(arrayOf(KEY_SNAPSHOT, LEGACY_KEY_SNAPSHOT_V1))
    }
}

private const val KEY_SNAPSHOT = "whitelist_quota_v2"

private const val LEGACY_KEY_SNAPSHOT_V1 = "whitelist_quota_v1"
