/*
 * Persists one push registration record as JSON in preferences, along with the session id for
 * which the notification tray was last cleared; each lives under its own key, so clear leaves the
 * tray session in place.
 */
package com.brivofen.data.push

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore

internal class PushRegistrationStore(
    private val preferencesStore: PreferencesStore,
) {
    suspend fun get(): PushRegistrationRecord? =
        preferencesStore.getString(KEY)
            ?.let { stored ->
                runCatching {
                    // Stored text that fails to decode becomes null instead of throwing, and a
                    // record with a blank address or device id is also treated as absent.
                    networkJson.decodeFromString<PushRegistrationRecord>(stored)
                }.getOrNull()
            }
            ?.takeIf { it.body.address.isNotBlank() && it.deviceId.isNotBlank() }

    suspend fun save(record: PushRegistrationRecord) {
        preferencesStore.putString(KEY, networkJson.encodeToString(record))
    }

    suspend fun clear() {
        preferencesStore.remove(KEY)
    }

    // Session id for which the notification tray was last cleared.
    suspend fun trayClearedForSession(): String? =
        preferencesStore.getString(TRAY_SESSION_KEY)

    suspend fun saveTrayClearedForSession(sessionId: String) {
        preferencesStore.putString(TRAY_SESSION_KEY, sessionId)
    }

    private companion object {
        const val KEY = "push_registration_v1"
        const val TRAY_SESSION_KEY = "push_tray_cleared_session_v1"
    }
}
