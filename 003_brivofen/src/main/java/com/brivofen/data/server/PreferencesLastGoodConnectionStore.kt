/*
 * Keeps, per country, a newest-first list of at most five server and protocol pairs as JSON in a
 * preferences store. put reads the current list through get, moves the new pair to the front after
 * removing entries equal to it, trims the list and writes it back. get returns an empty list when
 * nothing is stored or decoding fails.
 */
package com.brivofen.data.server

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.serialization.builtins.ListSerializer

class PreferencesLastGoodConnectionStore(
    private val prefs: PreferencesStore,
) : LastGoodConnectionStore {

    override suspend fun get(countryKey: String): List<SavedCandidate> {
        val raw = prefs.getString(keyFor(countryKey)) ?: return emptyList()
        return runCatching {
            networkJson.decodeFromString(ListSerializer(SavedCandidate.serializer()), raw)
        }.getOrElse { emptyList() }
    }

    override suspend fun put(countryKey: String, serverId: String, protocol: String) {
        val newCandidate = SavedCandidate(serverId, protocol)
        val existing = get(countryKey)
        val others = existing.filter { it != newCandidate }
        val updated = (listOf(newCandidate) + others).take(MAX_CANDIDATES)
        prefs.putString(
            keyFor(countryKey),
            networkJson.encodeToString(ListSerializer(SavedCandidate.serializer()), updated),
        )
    }

    /**
     * Trimming and lowercasing make " DE " and "de" share one key, and a blank key uses the
     * unknown bucket.
     */
    private fun keyFor(countryKey: String): String =
        KEY_PREFIX + countryKey.trim().lowercase().ifEmpty { UNKNOWN_BUCKET }

    companion object {
        const val MAX_CANDIDATES = 5
        private const val KEY_PREFIX = "last_good_connection_v1_"
        private const val UNKNOWN_BUCKET = "unknown"
    }
}
