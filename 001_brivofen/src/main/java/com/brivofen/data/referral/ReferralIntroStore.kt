/*
 * Tracks whether the referral intro was seen through one boolean preference that starts false.
 */
package com.brivofen.data.referral

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow

class ReferralIntroStore(
    private val preferencesStore: PreferencesStore,
) {
    val introSeen: Flow<Boolean> = preferencesStore.booleanFlow("referral_intro_seen_v1", false)

    suspend fun markSeen() {
        // The key must equal introSeen's so the flow reflects this write.
        preferencesStore.putBoolean("referral_intro_seen_v1", true)
    }
}
