package com.brivofen.data.billing

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore

/** Remembers which expiry-reminder threshold we last showed for a given period, so a
 *  reminder is raised at most once per threshold. */
class SubscriptionReminderStore(private val preferencesStore: PreferencesStore) {

    /** Largest reminder threshold already shown for [periodEndEpochSeconds], or null if none
     *  has been shown yet for that period (including when the stored record is for a different one). */
    suspend fun lastShownThreshold(periodEndEpochSeconds: Long): Int? {
        val stored = preferencesStore.getString(KEY_REMINDER_RECORD) ?: return null
        // A record that fails to decode counts as nothing shown, so a bad entry never blocks
        // reminders.
        val record = runCatching { networkJson.decodeFromString<SubscriptionReminderRecord>(stored) }
            .getOrNull()
            ?.takeIf { it.periodEndEpochSeconds == periodEndEpochSeconds }
            ?: return null
        // A stored threshold of zero or less also counts as none shown.
        return record.lastShownThreshold.takeIf { it > 0 }
    }

    /**
     * Overwrites the single stored record, so marking a new period replaces the old one.
     */
    suspend fun markShown(periodEndEpochSeconds: Long, threshold: Int) {
        preferencesStore.putString(
            KEY_REMINDER_RECORD,
            networkJson.encodeToString(
                SubscriptionReminderRecord.serializer(),
                SubscriptionReminderRecord(periodEndEpochSeconds, threshold),
            ),
        )
    }

    companion object {
        private const val KEY_REMINDER_RECORD = "billing_expiry_reminder"
    }
}
