/*
 * Keeps two auto-connect switches and a one-shot pending boot-connect flag in a PreferencesStore
 * under fixed keys. The switches are observed together as one settings flow, while the pending
 * flag is set and then read once by consuming it.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class AutoConnectPreferences(
    private val store: PreferencesStore,
) {
    /**
     * Combine emits only after both stored flows have produced a value, then again whenever either
     * one changes.
     */
    val settingsFlow: Flow<AutoConnectSettings> = combine(
        store.booleanFlow(AUTO_CONNECT_ON_APP_LAUNCH),
        store.booleanFlow(AUTO_CONNECT_ON_BOOT)
    ) { launch, boot ->
        AutoConnectSettings(
            autoConnectOnAppLaunch = launch,
            autoConnectOnBoot = boot
        )
    }

    /**
     * Suspends until both switches have emitted once.
     */
    suspend fun getSettings(): AutoConnectSettings {
        return settingsFlow.first()
    }

    suspend fun setAutoConnectOnAppLaunch(enabled: Boolean) {
        store.putBoolean(AUTO_CONNECT_ON_APP_LAUNCH, enabled)
    }

    suspend fun setAutoConnectOnBoot(enabled: Boolean) {
        store.putBoolean(AUTO_CONNECT_ON_BOOT, enabled)
    }

    /**
     * Clearing removes the key instead of storing false.
     */
    suspend fun setPendingBootConnect(pending: Boolean) {
        if (pending) {
            store.putBoolean(PENDING_BOOT_CONNECT, true)
        } else {
            store.remove(PENDING_BOOT_CONNECT)
        }
    }

    /** Returns true if there was a pending boot connect, clearing it. */
    suspend fun consumePendingBootConnect(): Boolean {
        // A missing key reads as false, so a second call returns false until the flag is set
        // again.
        val pending = store.getBoolean(PENDING_BOOT_CONNECT, false)
        if (pending) {
            store.remove(PENDING_BOOT_CONNECT)
        }
        return pending
    }

    private companion object {
        const val AUTO_CONNECT_ON_APP_LAUNCH = "auto_connect_on_app_launch"
        const val AUTO_CONNECT_ON_BOOT = "auto_connect_on_boot"
        const val PENDING_BOOT_CONNECT = "pending_boot_connect"
    }
}
