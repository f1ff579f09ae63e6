/*
 * Keeps the two kill-switch flags in the preferences store and merges their flows into one
 * KillSwitchSettings stream. Each setter writes a single key, and the combined flow re-emits
 * whenever either stored value changes.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class KillSwitchPreferences(
    private val store: PreferencesStore,
) {
    /**
     * combine emits nothing until both source flows have emitted at least once.
     */
    val settingsFlow: Flow<KillSwitchSettings> = combine(
        store.booleanFlow(KILL_SWITCH_ENABLED),
        store.booleanFlow(ALLOW_LOCAL_NETWORK, true),
    ) { enabled, allowLocalNetwork ->
        KillSwitchSettings(
            isKillSwitchEnabled = enabled,
            allowLocalNetwork = allowLocalNetwork,
        )
    }

    suspend fun setEnabled(enabled: Boolean) = store.putBoolean(KILL_SWITCH_ENABLED, enabled)

    suspend fun setAllowLocalNetwork(allowed: Boolean) = store.putBoolean(ALLOW_LOCAL_NETWORK, allowed)

    private companion object {
        const val KILL_SWITCH_ENABLED = "kill_switch_enabled"
        const val ALLOW_LOCAL_NETWORK = "kill_switch_allow_local_network"
    }
}
