/*
 * Persists one attempt as JSON text under a fixed preferences key and hands it back only while it
 * is alive. live decodes and filters the record, deleting the stored text when it cannot be
 * decoded or has expired. save overwrites the record, and clear deletes it.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.serialization.KSerializer

/**
 * Saves, restores and clears one web-billing attempt under a preferences key,
 * returning it only while it is alive.
 */
internal class WebAttemptStore<A : WebAttempt>(
    private val preferences: PreferencesStore,
    private val key: String,
    private val serializer: KSerializer<A>,
) {
    suspend fun live(nowEpochSeconds: Long): A? {
        val encoded = preferences.getString(key)
        // runCatching turns a decoding error into null instead of throwing, so a corrupt record
        // reads as no attempt.
        val attempt = encoded?.let { raw ->
            runCatching { networkJson.decodeFromString(serializer, raw) }
                .getOrNull()
                ?.takeIf { it.isAliveAt(nowEpochSeconds) }
        }
        // A stored record that cannot be read or has expired is removed.
        if (encoded != null && attempt == null) preferences.remove(key)
        return attempt
    }

    suspend fun save(attempt: A) {
        preferences.putString(key, networkJson.encodeToString(serializer, attempt))
    }

    suspend fun clear() {
        preferences.remove(key)
    }
}
