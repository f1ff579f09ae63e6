package com.brivofen.data.whitelist

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore

/**
 * There is one key for all users, so saving for one account overwrites any other account's
 * snapshot.
 */
private const val KEY_SNAPSHOT: String = "whitelist_quota_v1"

/**
 * The user's cached whitelist-request allowance, keyed by user id so another
 * account never sees someone else's numbers. Stored as one JSON snapshot — the
 * quota is read and written as a whole, never one field at a time.
 */
class WhitelistQuotaStore(private val preferencesStore: PreferencesStore) {

    suspend fun load(userId: String): WhitelistQuota? {
        val json: String = preferencesStore.getString(KEY_SNAPSHOT) ?: return null
        // Unparseable JSON counts as no cache, not an error.
        val snapshot: WhitelistQuotaSnapshot =
            runCatching { networkJson.decodeFromString(WhitelistQuotaSnapshot.serializer(), json) }
                .getOrNull() ?: return null
        // A snapshot saved for another account, or with a blank id, reads as nothing cached, so
        // one user's numbers never reach another.
        if (snapshot.userId.isBlank() || snapshot.userId != userId) return null
        // Source is stored by enum name. A snapshot naming no current entry is dropped, not
        // guessed.
        val source = WhitelistQuotaSource.entries.firstOrNull { it.name == snapshot.source } ?: return null
        val quotaDto = snapshot.quota ?: return null
        return quotaDto.toDomain(source)
    }

    suspend fun save(userId: String, quota: WhitelistQuota) {
        val blob: WhitelistQuotaSnapshot = WhitelistQuotaSnapshot(userId = userId, source = quota.source.name, quota = quota.toDto())
        preferencesStore.putString(KEY_SNAPSHOT, networkJson.encodeToString(WhitelistQuotaSnapshot.serializer(), blob))
    }

    suspend fun clear() {
        preferencesStore.remove(KEY_SNAPSHOT)
    }
}
