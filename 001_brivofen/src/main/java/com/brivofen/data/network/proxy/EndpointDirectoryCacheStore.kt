package com.brivofen.data.network.proxy

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * On-disk last-known-good cache of the directory payload, so a failed refresh
 * can still fall back to a previously fetched endpoint list.
 *
 * Keyed per `directoryTag` so saving under one tag does not overwrite another
 * tag's cached directory.
 */
class EndpointDirectoryCacheStore(
    private val preferencesStore: PreferencesStore,
    /**
     * Namespaces the cache keys per API instance. Defaults to empty (no
     * namespacing).
     */
    apiBaseUrl: String = "",
) {

    /**
     * Trailing slashes are trimmed, so "…/api/" and "…/api" share one scope.
     */
    private val keyScope: String = if (apiBaseUrl.isEmpty()) "" else "_" + apiBaseUrl.trimEnd('/')

    private val lastTagKey: String = "$KEY_PREFIX$LAST_TAG_SUFFIX$keyScope"

    suspend fun readEntry(directoryTag: String): CachedDirectory? {
        // Tries this tag's own entry first, then the most recently saved tag's entry.
        val entry = decode(directoryTag) ?: decodeLegacyEntry(directoryTag) ?: return null
        val now = Clock.System.now().toEpochMilliseconds()
        return when {
            now < entry.expiresAtMillis -> CachedDirectory(entry.body, DirectorySource.DISK_CACHE)
            // An entry is served fresh until expiry, then stale for 23 more days. For example, a
            // 1-hour TTL saved at T is fresh until T+1h, stale until T+1h+23d, and null after
            // that. Reads never delete an expired entry.
            now < entry.expiresAtMillis + MAX_STALE_EXTENSION_MILLIS ->
                CachedDirectory(entry.body, DirectorySource.DISK_CACHE_STALE)
            else -> null
        }
    }

    /**
     * Falls back to the entry of the most recently saved tag, but only when
     * that tag differs from `directoryTag` (its own entry was already tried).
     */
    private suspend fun decodeLegacyEntry(directoryTag: String): CachedDirectoryJson? {
        val lastTag = preferencesStore.getString(lastTagKey) ?: return null
        if (lastTag == directoryTag) return null
        return decode(lastTag)
    }

    private suspend fun decode(directoryTag: String): CachedDirectoryJson? {
        val raw = preferencesStore.getString(keyFor(directoryTag)) ?: return null
        // Undecodable JSON, or a missing body that defaults to empty, is treated as absent.
        return runCatching { networkJson.decodeFromString<CachedDirectoryJson>(raw) }
            .getOrNull()
            ?.takeIf { it.body.isNotEmpty() }
    }

    suspend fun save(directoryTag: String, body: String, ttlMillis: Long) {
        // Empty or oversized bodies are skipped silently, so the previous entry and the `@last`
        // pointer stay as they were.
        if (body.isEmpty() || body.length > MAX_BODY_CHARS) return
        val entry = CachedDirectoryJson(
            body = body,
            expiresAtMillis = Clock.System.now().toEpochMilliseconds() + ttlMillis,
        )
        preferencesStore.putString(keyFor(directoryTag), networkJson.encodeToString(entry))
        // The new entry is written before the old one is removed, so a failure in between never
        // leaves no entry.
        dropSupersededEntry(keptTag = directoryTag)
    }

    /**
     * Keeps storage to a single entry: drops the previous tag's persisted
     * directory body whenever `keptTag` supersedes it, and updates the
     * `@last` pointer.
     */
    private suspend fun dropSupersededEntry(keptTag: String) {
        val previousTag = preferencesStore.getString(lastTagKey)
        if (previousTag != null && previousTag != keptTag) {
            preferencesStore.remove(keyFor(previousTag))
        }
        if (previousTag != keptTag) {
            preferencesStore.putString(lastTagKey, keptTag)
        }
    }

    /**
     * Clears `directoryTag`'s own cached directory and, if the `@last` pointer
     * names a different tag, that tag's cached directory as well.
     */
    suspend fun invalidate(directoryTag: String) {
        // The `@last` pointer is left in place, so a later fallback read finds no entry and
        // returns null.
        preferencesStore.remove(keyFor(directoryTag))
        val lastTag = preferencesStore.getString(lastTagKey)
        if (lastTag != null && lastTag != directoryTag) {
            preferencesStore.remove(keyFor(lastTag))
        }
    }

    private fun keyFor(directoryTag: String): String =
        "$KEY_PREFIX$directoryTag$keyScope"

    @Serializable
    private data class CachedDirectoryJson(
        val body: String = "",
        val expiresAtMillis: Long = 0L,
    )

    companion object {
        private const val KEY_PREFIX = "cached_directory_v1_"
        private const val LAST_TAG_SUFFIX = "@last"

        /**
         * How long past its expiry an entry is still served as stale (23 days).
         * Enforced at read time.
         */
        private const val MAX_STALE_EXTENSION_MILLIS: Long = 23L * 24L * 60L * 60L * 1000L

        /**
         * Bodies longer than this are not cached.
         */
        private const val MAX_BODY_CHARS = 65_536
    }
}
