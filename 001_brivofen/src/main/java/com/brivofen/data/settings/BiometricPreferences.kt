/*
 * Reads and writes one boolean setting for biometric authentication through PreferencesStore. It
 * exposes the setting both as a raw boolean flow and wrapped in BiometricSettings.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Хранит настройку биометрической аутентификации.
 */
class BiometricPreferences(
    private val store: PreferencesStore,
) {
    val isBiometricEnabled: Flow<Boolean> = store.booleanFlow(BIOMETRIC_ENABLED)

    val settingsFlow: Flow<BiometricSettings> =
        isBiometricEnabled.map { enabled -> BiometricSettings(isBiometricEnabled = enabled) }

    suspend fun setBiometricEnabled(enabled: Boolean) {
        store.putBoolean(BIOMETRIC_ENABLED, enabled)
    }

    /**
     * Suspends until the store's flow emits once and returns that value, giving a one-shot read
     * instead of a subscription.
     */
    suspend fun isBiometricEnabledSync(): Boolean =
        isBiometricEnabled.first()

    private companion object {
        const val BIOMETRIC_ENABLED = "biometric_enabled"
    }
}
