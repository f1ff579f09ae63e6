package com.brivofen.data.server

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer

/**
 * Prefs-backed last-good record, one JSON candidate list per country bucket
 * newest-first, capped at [MAX_CANDIDATES].
 */
class PreferencesLastGoodConnectionStore(
    private val prefs: PreferencesStore,
) : LastGoodConnectionStore {
    override suspend fun get(countryKey: String): List<SavedCandidate> {
        val raw = prefs.getString(keyFor(countryKey)) ?: return emptyList()
        // A corrupted blob reads as empty rather than throwing.
        return runCatching {
            networkJson.decodeFromString(
                ListSerializer(SavedCandidate.serializer()),
                raw,
            )
        }.getOrDefault(emptyList())
    }

    override suspend fun put(
        countryKey: String,
        serverId: String,
        protocol: String,
    ) {
        val fresh = SavedCandidate(serverId, protocol)
        // Dedup-then-prepend: re-saving an existing pair bubbles it to the
        // front (newest-first semantics) instead of consuming two slots.
        val updated = (listOf(fresh) + get(countryKey).filterNot { it == fresh }).take(MAX_CANDIDATES)
        val encoded =
            networkJson.encodeToString(
                ListSerializer(SavedCandidate.serializer()),
                updated,
            )
        prefs.putString(keyFor(countryKey), encoded)
    }

    private fun keyFor(countryKey: String): String {
        // Trim + lowercase so "us" and " US " share a bucket; a blank key
        // buckets under a fixed literal rather than an empty suffix.
        val normalized = countryKey.trim().lowercase(Locale.ROOT).ifEmpty { UNKNOWN_BUCKET }
        return KEY_PREFIX + normalized
    }

    companion object {
        /** Maximum number of candidates kept per country bucket. */
        const val MAX_CANDIDATES = 5

        private const val KEY_PREFIX = "last_good_connection_v1_"
        private const val UNKNOWN_BUCKET = "unknown"
    }
}
