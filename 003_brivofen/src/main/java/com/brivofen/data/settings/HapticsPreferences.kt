/*
 * Exposes the stored haptics switch as a flow and writes changes back through the shared
 * preferences store.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow

/** App-level switch for haptic feedback. */
class HapticsPreferences(private val store: PreferencesStore) {
    /**
     * Passes DEFAULT_ENABLED as the fallback for an unset key.
     */
    val enabledFlow: Flow<Boolean> = store.booleanFlow(HAPTICS_ENABLED, DEFAULT_ENABLED)

    suspend fun setEnabled(enabled: Boolean) = store.putBoolean(HAPTICS_ENABLED, enabled)

    companion object {
        const val DEFAULT_ENABLED = true
        private const val HAPTICS_ENABLED = "haptics_enabled"
    }
}
