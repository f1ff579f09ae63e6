package com.brivofen.data.push

import com.brivofen.data.storage.PreferencesStore

/**
 * One-shot persistent flag: has the OS-permission invitation already been
 * surfaced and handled?
 *
 * Reuses [PreferencesStore] for a single boolean.
 */
class NotificationPromptStore(private val preferencesStore: PreferencesStore) {

    /** @return whether the invitation was already handled (re-prompt gate). */
    suspend fun isHandled(): Boolean = preferencesStore.getBoolean(KEY_HANDLED, false)

    /** Marks the one-shot invitation handled so it never re-prompts. */
    suspend fun markHandled() {
        preferencesStore.putBoolean(KEY_HANDLED, true)
    }

    /**
     * Changing this key reads as unhandled, because the default is false, and the invitation would
     * be shown again.
     */
    private companion object { const val KEY_HANDLED = "notification_invitation_handled_v1" }
}
