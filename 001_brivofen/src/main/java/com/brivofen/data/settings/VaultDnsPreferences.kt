package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow

/**
 * Persists whether Vault DNS is enabled; it is ON by default.
 */
class VaultDnsPreferences(private val store: PreferencesStore) {

    val enabledFlow: Flow<Boolean> = store.booleanFlow(ENABLED, DEFAULT_ENABLED)

    suspend fun setEnabled(enabled: Boolean) = store.putBoolean(ENABLED, enabled)

    companion object {
        const val DEFAULT_ENABLED = true
        // Changing this key drops saved choices, which then read as DEFAULT_ENABLED.
        private const val ENABLED = "vault_dns_enabled"
    }
}
