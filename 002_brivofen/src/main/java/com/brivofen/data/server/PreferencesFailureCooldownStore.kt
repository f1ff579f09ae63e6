package com.brivofen.data.server

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Failure-cooldown backend backed by the preferences store.
 *
 * State is kept **per country bucket**, one key per bucket.
 */
class PreferencesFailureCooldownStore(
    private val prefs: PreferencesStore,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : FailureCooldownStore {

    private val writeMutex = Mutex()

    // A server counts as cooling down if any of its protocols has an unexpired window.
    override suspend fun activeCooldownIds(countryKey: String): Set<String> {
        val t = now()
        return read(countryKey)
            .filter { it.until > t }
            .map { it.serverId }
            .toSet()
    }

    override suspend fun recordFailure(
        countryKey: String,
        serverId: String,
        protocol: String,
        outcome: ConnectOutcome,
        predicted: Boolean,
    ) {
        // Only genuine node evidence earns a cooldown.
        if (!outcome.isNodeEvidence()) return
        write(countryKey, serverId, protocol, outcome, predicted)
    }

    private suspend fun write(
        countryKey: String,
        serverId: String,
        protocol: String,
        outcome: ConnectOutcome,
        predicted: Boolean,
    ) {
        // Read-modify-write across two suspend calls — serialized here so two near-
        // simultaneous failures can't lose an entry (see `writeMutex`).
        writeMutex.withLock {
            val t = now()
            val current = read(countryKey)
            val existing = current.firstOrNull { it.serverId == serverId && it.protocol == protocol }
            // A fresh failure on a node already in an active cooldown extends the streak
            // (the backoff grows); one on a node whose window has lapsed starts it over.
            val failCount = if (predicted) {
                // A predicted failure replaces any entry for this server and protocol with a plain
                // 5-minute window, even if a longer streak was active.
                PREDICTED_FAIL_COUNT
            } else if (existing != null && existing.until > t) {
                existing.failCount + 1
            } else {
                1
            }
            // 5 min → 10 → 20 → 40 → … capped at 60 min (the shift is clamped so a long
            // streak can't overflow or sail past the ceiling).
            val shift = (failCount - 1).coerceIn(0, MAX_BACKOFF_SHIFT)
            // At the clamp, 5 min shl 20 is about 3.1e11 ms, well inside Long, and the ceiling
            // then cuts it to 60 min.
            val ttl = (BASE_TTL_MS shl shift).coerceAtMost(CEILING_MS)
            val entry = CooldownEntry(
                serverId = serverId,
                protocol = protocol,
                until = t + ttl,
                failCount = failCount,
                outcome = outcome.wire,
            )
            // The new entry goes first, so take(MAX_ENTRIES) keeps the newest and drops the
            // oldest; lapsed windows are pruned on every write.
            val updated = buildList {
                add(entry)
                addAll(
                    current
                        .filterNot { it.serverId == serverId && it.protocol == protocol }
                        .filter { it.until > t },
                )
            }.take(MAX_ENTRIES)
            prefs.putString(keyFor(countryKey), networkJson.encodeToString(updated))
        }
    }

    // Clears the entry for every protocol of this server, and prunes other servers' lapsed windows
    // while rewriting.
    override suspend fun clearFailure(countryKey: String, serverId: String) {
        writeMutex.withLock {
            val current = read(countryKey)
            // Leaving early skips the store write when nothing matches; the lock is still
            // released.
            if (current.none { it.serverId == serverId }) return
            val t = now()
            val remaining = current
                .filterNot { it.serverId == serverId }
                .filter { it.until > t }
            prefs.putString(keyFor(countryKey), networkJson.encodeToString(remaining))
        }
    }

    override suspend fun clearAll(): Int = writeMutex.withLock {
        val t = now()
        var active = 0
        // Counts only windows still in force.
        for (key in prefs.data.first().keys) {
            if (!key.startsWith(KEY_PREFIX)) continue
            active += decode(prefs.getString(key)).count { it.until > t }
            prefs.remove(key)
        }
        active
    }

    private suspend fun read(countryKey: String): List<CooldownEntry> =
        decode(prefs.getString(keyFor(countryKey)))

    // A missing or unparseable value reads as no cooldowns, and the next write for that bucket
    // overwrites it.
    private fun decode(json: String?): List<CooldownEntry> = json
        ?.let { runCatching { networkJson.decodeFromString<List<CooldownEntry>>(it) }.getOrNull() }
        .orEmpty()

    private fun keyFor(countryKey: String): String {
        // Case and surrounding spaces are ignored, so " DE" and "de" share a bucket; a blank key
        // falls into the unknown bucket.
        val bucket = countryKey.trim().lowercase().ifEmpty { UNKNOWN_BUCKET }
        return KEY_PREFIX + bucket
    }

    companion object {

        /** First failure window: 5 minutes. */
        const val BASE_TTL_MS: Long = 5L * 60_000L

        /** Backoff ceiling: 60 minutes. */
        const val CEILING_MS: Long = 60L * 60_000L

        /** Hard cap on how many nodes one country bucket remembers, newest-first. */
        const val MAX_ENTRIES = 16

        /** A *predicted* failure is weak evidence — it does not earn a backoff streak. */
        private const val PREDICTED_FAIL_COUNT = 1

        /** Clamp for the `shift` above: 5 min << 20 is well past the ceiling. */
        private const val MAX_BACKOFF_SHIFT = 20

        /** Namespace prefix on the preferences store. */
        private const val KEY_PREFIX = "failure_cooldown_v1_"

        private const val UNKNOWN_BUCKET = "unknown"
    }
}
