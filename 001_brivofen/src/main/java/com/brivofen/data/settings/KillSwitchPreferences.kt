/*
 * Exposes the stored kill-switch flag read-only, mapping each boolean the store emits into a
 * KillSwitchSettings value.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Hранит настройку защитного выключателя (kill-switch).
 */
class KillSwitchPreferences(
    private val store: PreferencesStore,
) {
    val settingsFlow: Flow<KillSwitchSettings> =
        store.booleanFlow(KILL_SWITCH_ENABLED).map { enabled ->
            KillSwitchSettings(enabled)
        }

    private companion object {
        /**
         * Storage key for the flag; no method in this class writes it.
         */
        const val KILL_SWITCH_ENABLED = "kill_switch_enabled"
    }
}
