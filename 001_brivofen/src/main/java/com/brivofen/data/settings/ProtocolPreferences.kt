package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the user's preferred [ProtocolPreference] in the shared
 * [PreferencesStore]. Thin wrapper so callers get a typed flow without
 * having to parse the raw string themselves.
 *
 * A missing or unrecognised stored value maps to [ProtocolPreference.AUTO].
 */
class ProtocolPreferences(private val store: PreferencesStore) {

    val protocolFlow: Flow<ProtocolPreference> =
        store.stringFlow(SELECTED_PROTOCOL).map { raw ->
            when (raw) {
                // The match is exact and case-sensitive; AUTO and a missing value both fall to the
                // else branch.
                ProtocolPreference.HYSTERIA2.name -> ProtocolPreference.HYSTERIA2
                ProtocolPreference.XRAY.name -> ProtocolPreference.XRAY
                ProtocolPreference.MASQUE.name -> ProtocolPreference.MASQUE
                else -> ProtocolPreference.AUTO
            }
        }

    suspend fun setProtocol(value: ProtocolPreference) {
        // Stores the enum name, not the wire value, so renaming a constant makes saved values read
        // back as AUTO.
        store.putString(SELECTED_PROTOCOL, value.name)
    }

    private companion object {
        const val SELECTED_PROTOCOL = "selected_protocol"
    }
}
