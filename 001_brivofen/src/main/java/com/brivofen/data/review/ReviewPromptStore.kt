package com.brivofen.data.review

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Loads and persists [ReviewPromptRecord] through the preferences store.
 *
 * The record is read back from the store on every call, never cached in memory.
 */
class ReviewPromptStore(
    private val preferencesStore: PreferencesStore,
) {
    suspend fun record(): ReviewPromptRecord {
        val raw = preferencesStore.getString(KEY_REVIEW_PROMPT) ?: return ReviewPromptRecord()
        // A stored value that fails to decode falls back to a default record, which resets the
        // count and prompt history to zero.
        return runCatching { networkJson.decodeFromString<ReviewPromptRecord>(raw) }
            .getOrDefault(ReviewPromptRecord())
    }

    /**
     * Counts one successful connection identified by [connectedAtMillis].
     * Repeated calls with the same value as the last counted connection are
     * ignored.
     *
     * @return the updated record, or `null` when the event was already counted.
     */
    suspend fun recordSuccessfulConnection(connectedAtMillis: Long): ReviewPromptRecord? {
        val current = record()
        // Only the last counted value is compared, so an older timestamp seen again is counted
        // again.
        if (current.lastCountedConnectedAt == connectedAtMillis) return null
        val updated = current.copy(
            successfulConnections = current.successfulConnections + 1,
            lastCountedConnectedAt = connectedAtMillis,
        )
        persist(updated)
        return updated
    }

    /** Records that the prompt for [milestone] was shown at [nowMillis]. */
    suspend fun markPrompted(nowMillis: Long, milestone: Int) {
        // Reads the stored record fresh so that the connection count and last counted timestamp
        // keep their saved values.
        val current = record()
        persist(
            current.copy(
                lastPromptedAtMillis = nowMillis,
                lastPromptedMilestone = milestone,
            )
        )
    }

    private suspend fun persist(record: ReviewPromptRecord) {
        preferencesStore.putString(KEY_REVIEW_PROMPT, networkJson.encodeToString(record))
    }

    companion object {
        private const val KEY_REVIEW_PROMPT = "review_prompt_record"
    }
}
