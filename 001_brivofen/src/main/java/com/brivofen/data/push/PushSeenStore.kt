/*
 * Remembers which push ids were seen as a JSON list in preferences, capped at the newest 64; one
 * mutex serialises check, mark and clear so a mark's read-then-write never interleaves.
 */
package com.brivofen.data.push

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class PushSeenStore internal constructor(
    private val preferencesStore: PreferencesStore,
) {
    private val mutex = Mutex()

    suspend fun hasSeen(nid: String): Boolean = mutex.withLock { read().contains(nid) }

    suspend fun markSeen(nid: String) {
        mutex.withLock {
            val current = read()
            // Existing ids are not re-added; a new id on a full list drops the oldest.
            if (nid !in current) write((current + nid).takeLast(MAX_REMEMBERED))
        }
    }

    suspend fun clear() {
        mutex.withLock { preferencesStore.remove(KEY) }
    }

    private suspend fun read(): List<String> {
        val raw = preferencesStore.getString(KEY) ?: return emptyList()
        // Corrupt stored data reads as empty, so the next mark overwrites it.
        return runCatching { networkJson.decodeFromString<List<String>>(raw) }
            .getOrDefault(emptyList())
    }

    private suspend fun write(ids: List<String>) {
        preferencesStore.putString(KEY, networkJson.encodeToString(ids))
    }

    private companion object {
        const val KEY = "push_seen_nids_v1"
        const val MAX_REMEMBERED = 64
    }
}
