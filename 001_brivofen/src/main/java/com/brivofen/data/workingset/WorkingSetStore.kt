/*
 * Keeps a fetched working-set payload in preferences, along with the channel it came from, the
 * transport used and the fetch time, and keeps its token in the secure store. Secure-store calls
 * run on the injected dispatcher, while preference calls run in the caller's context. A preference
 * flag records that a token exists, so its presence can be checked without touching the secure
 * store. The legacy-state purge carries an old token path over into that flag, and the clear
 * method removes every key the class knows.
 */
package com.brivofen.data.workingset

import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class WorkingSetStore(
    private val secureStore: SecureStore,
    private val preferencesStore: PreferencesStore,
    private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * A stored blank payload reads as null, the same as a missing one.
     */
    suspend fun readPayload(): String? = preferencesStore.getString(KEY_PAYLOAD)?.takeIf { it.isNotBlank() }
    suspend fun savePayload(
        payload: String,
        provenance: WorkingSetChannel,
        transport: WorkingSetChannel,
        fetchedAtMillis: Long
    ) {
        preferencesStore.putString(KEY_PAYLOAD, payload)
        preferencesStore.putString(KEY_PROVENANCE, provenance.name)
        // The fetch metadata is written last through the public touchFetched, which can also
        // refresh transport and time without rewriting the payload.
        touchFetched(transport, fetchedAtMillis)
    }

    suspend fun touchFetched(transport: WorkingSetChannel, fetchedAtMillis: Long) {
        preferencesStore.putString(KEY_TRANSPORT, transport.name)
        preferencesStore.putLong(KEY_FETCHED_AT, fetchedAtMillis)
    }

    suspend fun readToken(): String? = withContext(ioDispatcher) {
        secureStore.getString(KEY_TOKEN)?.takeIf { it.isNotBlank() }
    }

    suspend fun saveToken(token: String) {
        withContext(ioDispatcher) { secureStore.putString(KEY_TOKEN, token) }
        // The flag is set only after the secure write returns, so a throwing write leaves the flag
        // unchanged.
        preferencesStore.putBoolean(KEY_HAS_TOKEN, true)
    }

    /**
     * This reads only the flag, so it can be true while readToken returns null, for example after
     * purgeLegacyState set it from a legacy path.
     */
    suspend fun hasToken(): Boolean = preferencesStore.getBoolean(KEY_HAS_TOKEN)

    /**
     * With no stored timestamp, the flow's first value is null and the result is 0L.
     */
    suspend fun readFetchedAtMillis(): Long = preferencesStore.longFlow(KEY_FETCHED_AT).first() ?: 0L
    suspend fun readProvenance(): WorkingSetChannel? = readChannel(KEY_PROVENANCE)

    // Falls back to the provenance channel when no transport was stored.
    suspend fun readTransport(): WorkingSetChannel? = readChannel(KEY_TRANSPORT) ?: readChannel(KEY_PROVENANCE)

    /**
     * A missing key and a stored name that matches no enum entry both yield null.
     */
    private suspend fun readChannel(key: String): WorkingSetChannel? =
        preferencesStore.getString(key)?.let { name -> WorkingSetChannel.entries.firstOrNull { it.name == name } }

    // A legacy token path means a token exists; keep that flag before dropping the legacy keys.
    suspend fun purgeLegacyState() {
        if (!preferencesStore.getString(LEGACY_KEY_TOKEN_PATH).isNullOrBlank()) {
            preferencesStore.putBoolean(KEY_HAS_TOKEN, true)
        }
        preferencesStore.remove(arrayOf(LEGACY_KEY_TOKEN_PATH, LEGACY_KEY_VERSION))
    }

    suspend fun clear() {
        withContext(ioDispatcher) { secureStore.remove(KEY_TOKEN) }
        // The legacy keys are removed as well, so purgeLegacyState finds no token path afterwards.
        preferencesStore.remove(arrayOf(
            KEY_PAYLOAD,
            KEY_PROVENANCE,
            KEY_TRANSPORT,
            KEY_FETCHED_AT,
            KEY_HAS_TOKEN,
            LEGACY_KEY_TOKEN_PATH,
            LEGACY_KEY_VERSION
        ))
    }

    companion object {
        private const val KEY_PAYLOAD = "working_set_payload_v1"
        private const val KEY_TOKEN = "working_set_token_v1"
        private const val KEY_HAS_TOKEN = "working_set_has_token_v1"
        private const val KEY_PROVENANCE = "working_set_channel_v1"
        private const val KEY_TRANSPORT = "working_set_transport_v1"
        private const val KEY_FETCHED_AT = "working_set_fetched_at_v1"
        private const val LEGACY_KEY_TOKEN_PATH = "working_set_token_path_v1"
        private const val LEGACY_KEY_VERSION = "working_set_version_v1"
    }
}
