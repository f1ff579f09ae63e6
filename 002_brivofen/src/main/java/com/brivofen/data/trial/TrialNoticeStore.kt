package com.brivofen.data.trial

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Renaming either key loses the stored markers, so both popups could fire again for the current
 * trial.
 */
private const val KEY_ENDING_SHOWN = "trial_ending_notice_shown_v1"

private const val KEY_ENDED_CLOSED = "trial_ended_notice_closed_v1"

/**
 * One-shot markers for the trial lifecycle's in-app popups, so each fires once per trial rather
 * than once per open. Keyed by the trial's `endsAt` epoch seconds so the next trial has its own
 * slot and never reads as "already seen".
 */
public class TrialNoticeStore(
    private val preferencesStore: PreferencesStore,
) {
    /**
     * The `endsAt` (epoch seconds) the "trial ends soon" popup last fired for.
     */
    public suspend fun endingShownFor(): Long? =
        preferencesStore.longFlow(KEY_ENDING_SHOWN).first()

    public suspend fun markEndingShown(endsAtEpochSeconds: Long) {
        // Overwrites the single slot; only the latest endsAt is remembered.
        preferencesStore.putLong(KEY_ENDING_SHOWN, endsAtEpochSeconds)
    }

    /**
     * The `endsAt` (epoch seconds) whose "trial ended" notice was last closed, as a flow.
     */
    public val endedClosedFor: Flow<Long?> = preferencesStore.longFlow(KEY_ENDED_CLOSED)

    /**
     * A later trial with a different endsAt will not match this value.
     */
    public suspend fun markEndedClosed(endsAtEpochSeconds: Long) {
        preferencesStore.putLong(KEY_ENDED_CLOSED, endsAtEpochSeconds)
    }
}
