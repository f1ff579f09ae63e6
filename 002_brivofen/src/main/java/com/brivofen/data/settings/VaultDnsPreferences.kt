/*
 * Stores the vault DNS flag and the custom DNS settings in a PreferencesStore and exposes each as
 * a Flow. Custom settings are saved as JSON through networkJson. Reads decode and check them, and
 * writes normalize the address first.
 */
package com.brivofen.data.settings

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class VaultDnsPreferences(private val store: PreferencesStore) {
    val enabledFlow: Flow<Boolean> = store.booleanFlow(ENABLED, DEFAULT_ENABLED)

    // Missing, unreadable or invalid stored settings fall back to the defaults.
    val customDnsFlow: Flow<CustomDnsSettings> = store.stringFlow(CUSTOM_DNS).map { raw ->
        raw?.let { runCatching { networkJson.decodeFromString<CustomDnsSettings>(it) }.getOrNull() }
            ?.takeIf { settings ->
                !settings.enabled || CustomDnsAddress.normalize(settings.address) != null
            }
            ?: CustomDnsSettings()
    }

    suspend fun setEnabled(enabled: Boolean) {
        store.putBoolean(ENABLED, enabled)
    }

    suspend fun setCustomDns(settings: CustomDnsSettings) {
        val normalizedAddress = CustomDnsAddress.normalize(settings.address)
        // An enabled setting needs an address that normalizes. Otherwise this throws
        // IllegalArgumentException and nothing is written.
        require(!settings.enabled || normalizedAddress != null)
        // A disabled setting whose address doesn't normalize is not rejected. It is stored with
        // its address trimmed instead.
        val normalizedSettings = settings.copy(
            address = normalizedAddress ?: settings.address.trim(),
        )
        store.putString(CUSTOM_DNS, networkJson.encodeToString(normalizedSettings))
    }

    companion object {
        private const val ENABLED = "vault_dns_enabled"
        private const val CUSTOM_DNS = "custom_dns"
        const val DEFAULT_ENABLED = true
    }
}
