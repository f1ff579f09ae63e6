/*
 * Keeps at most one pending referral claim as JSON under a single preferences key. get drops
 * entries that fail to decode or have a blank code or source. save and clear overwrite or remove
 * the entry with no checks.
 */
package com.brivofen.data.referral

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class PendingReferralStore(
    private val preferencesStore: PreferencesStore,
) {
    suspend fun offer(
        code: String,
        source: ReferralClaimSource,
        nowEpochSeconds: Long,
    ): Boolean {
        // A stored claim that cannot be read, or is blank, comes back as null here, so offer
        // overwrites it.
        val previous = get()
        // A stored claim younger than 30 days wins over a new offer.
        if (previous != null && nowEpochSeconds - previous.receivedAtEpochSeconds < 30L * 24 * 60 * 60) {
            return false
        }
        // The new claim starts with zero attempts and drops the old claim's counters.
        save(PendingReferralClaim(code = code, source = source.wire, receivedAtEpochSeconds = nowEpochSeconds))
        return true
    }

    suspend fun get(): PendingReferralClaim? {
        val raw = preferencesStore.getString(KEY) ?: return null
        return runCatching { networkJson.decodeFromString<PendingReferralClaim>(raw) }
            .getOrNull()
            ?.takeIf { it.code.isNotBlank() && it.source.isNotBlank() }
    }

    suspend fun save(claim: PendingReferralClaim) {
        preferencesStore.putString(KEY, networkJson.encodeToString(claim))
    }

    suspend fun clear() {
        preferencesStore.remove(KEY)
    }

    private companion object {
        const val KEY = "referral_pending_claim_v1"
    }
}
