/*
 * Keeps one referral snapshot, tagged with its user id, as JSON under a single preferences key, so
 * saving for one user replaces any other user's snapshot.
 */
package com.brivofen.data.referral

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

private const val KEY = "referral_snapshot_v1"

class ReferralSnapshotStore(private val preferencesStore: PreferencesStore) {

    suspend fun load(
        userId: String,
    ): ReferralMeDto? {
        val raw = preferencesStore.getString(KEY) ?: return null
        // Malformed or incompatible JSON decodes to null instead of throwing, so load treats it as
        // no snapshot.
        val blob = runCatching { networkJson.decodeFromString<ReferralSnapshotBlob>(raw) }.getOrNull()
        // A cached snapshot is only valid for the user it was saved for.
        if (blob == null || blob.userId.isBlank() || blob.userId != userId) return null
        return blob.me
    }

    suspend fun save(
        userId: String,
        me: ReferralMeDto,
    ) {
        preferencesStore.putString(KEY, networkJson.encodeToString(ReferralSnapshotBlob(userId, me)))
    }

    suspend fun clear() {
        preferencesStore.remove(KEY)
    }
}
