package com.brivofen.data.server

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists [FailureCooldownStore] in the app's [PreferencesStore], one JSON-encoded cooldown list per
 * country key (taken lowercased + trimmed; a blank country shares the single "unknown" bucket).
 * Read/parse-tolerant (a corrupt or missing value reads as empty rather than throwing) and writes are
 * serialized through [writeMutex] so an interleaved read-modify-write can't clobber a concurrent write.
 *
 * Expired entries are ignored by [activeCooldownIds] and dropped whenever the list is written again.
 */
class PreferencesFailureCooldownStore(
    private val prefs: PreferencesStore,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() }
) : FailureCooldownStore {

    private val writeMutex = Mutex()

    override suspend fun activeCooldownIds(countryKey: String): Set<String> {
        val currentTime = now()
        // The strict comparison treats an entry whose until equals now as expired.
        return read(countryKey)
            .filter { it.until > currentTime }
            .map { it.serverId }
            .toSet()
    }

    override suspend fun recordFailure(countryKey: String, serverId: String, protocol: String, outcome: ConnectOutcome, predicted: Boolean) {
        // Only node-specific evidence puts a node on cooldown; other failures say nothing about this
        // particular node's health, so they are discarded rather than counted.
        if (!outcome.isNodeEvidence()) return
        write(countryKey, serverId, protocol, outcome, predicted)
    }

    override suspend fun clearFailure(countryKey: String, serverId: String) {
        writeMutex.withLock {
            val current = read(countryKey)
            // With no entry for this server, nothing is written, so expired entries are left in
            // storage until the next write. A match removes that server's entries for every
            // protocol.
            if (current.none { it.serverId == serverId }) return@withLock
            val currentTime = now()
            val pruned = current.filterNot { it.serverId == serverId }.filter { it.until > currentTime }
            prefs.putString(keyFor(countryKey), networkJson.encodeToString(pruned))
        }
    }

    private suspend fun write(countryKey: String, serverId: String, protocol: String, outcome: ConnectOutcome, predicted: Boolean) {
        writeMutex.withLock {
            val currentTime = now()
            val current = read(countryKey)
            val existing = current.firstOrNull { it.serverId == serverId && it.protocol == protocol }
            // An entry that hasn't expired yet represents the node's current consecutive-failure streak
            // (it's always written with the streak length it represents, not just a flat "1"); expired
            // (or absent) means this is a fresh episode, not a continuation.
            val streak = if (existing != null && existing.until > currentTime) existing.failCount + 1 else 1

            // A predicted failure does not extend a streak: it always gets the base window.
            val effectiveStreak = if (predicted) PREDICTED_FAIL_COUNT else streak

            // Shift is capped to avoid ever feeding a shift count >= the bit-width of Long to [shl] (which
            // does not guard against that itself); the CEILING_MS clamp below bounds the resulting window.
            val shift = (effectiveStreak - 1).coerceIn(0, MAX_BACKOFF_SHIFT)
            // Each failure in a streak doubles the window from five minutes, e.g. streak 3 gives 5
            // min shl 2 = 20 min. Streak 5 would give 80 min, which is clamped to 60, so every
            // streak of 5 or more gets the ceiling.
            val windowMs = (BASE_TTL_MS shl shift).coerceAtMost(CEILING_MS)
            val fresh = CooldownEntry(
                serverId = serverId,
                protocol = protocol,
                until = currentTime + windowMs,
                failCount = effectiveStreak,
                outcome = outcome.wire
            )
            // The fresh entry goes first so that take(MAX_ENTRIES) always keeps it and drops
            // entries from the end of the list instead. It replaces any older entry for the same
            // server and protocol.
            val updated = (listOf(fresh) + current.filterNot { it.serverId == serverId && it.protocol == protocol })
                .filter { it.until > currentTime }
                .take(MAX_ENTRIES)
            prefs.putString(keyFor(countryKey), networkJson.encodeToString(updated))
        }
    }

    private suspend fun read(countryKey: String): List<CooldownEntry> {
        val raw = prefs.getString(keyFor(countryKey)) ?: return emptyList()
        // A value that fails to decode is replaced by the next write.
        return runCatching { networkJson.decodeFromString<List<CooldownEntry>>(raw) }.getOrDefault(emptyList())
    }

    private fun keyFor(countryKey: String): String {
        val normalized = countryKey.trim().lowercase()
        // "US " and "us" share one key, and a whitespace-only country trims to empty.
        val bucket = normalized.ifEmpty { UNKNOWN_BUCKET }
        return KEY_PREFIX + bucket
    }

    companion object {
        /** Cooldown window for the first failure of a streak (and for any predicted failure). */
        const val BASE_TTL_MS: Long = 5 * 60_000L

        /**
         * Upper bound on how long a node's cooldown can grow across back-to-back failures (streak keeps
         * doubling the window from [BASE_TTL_MS], but never past this cap).
         */
        const val CEILING_MS: Long = 60 * 60_000L
        const val MAX_ENTRIES: Int = 16
        /** The streak value used when the failure was predicted. */
        private const val PREDICTED_FAIL_COUNT: Int = 1

        /**
         * A shift of 4 already exceeds CEILING_MS; 20 keeps BASE_TTL_MS shl shift far from Long
         * overflow.
         */
        private const val MAX_BACKOFF_SHIFT: Int = 20
        /**
         * Changing this prefix leaves all previously stored lists unread.
         */
        private const val KEY_PREFIX = "failure_cooldown_v1_"
        private const val UNKNOWN_BUCKET = "unknown"
    }
}
