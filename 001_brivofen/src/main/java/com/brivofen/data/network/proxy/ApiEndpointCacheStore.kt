package com.brivofen.data.network.proxy

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Persists the cached proxy endpoint and the cached web mirror, each with an
 * expiry time.
 *
 * [apiBaseUrl] records which backend the cached values were learned for. The
 * cache keys are scoped by it, so stores created for different backends keep
 * separate entries and never overwrite each other.
 */
class ApiEndpointCacheStore(
    private val preferencesStore: PreferencesStore,
    apiBaseUrl: String = "",
) {

    /**
     * Base URLs that differ only in trailing slashes share one key.
     */
    private val cacheKey: String = scopedKey(KEY_CACHED_PROXY_JSON, apiBaseUrl)
    private val webMirrorKey: String = scopedKey(KEY_CACHED_WEB_MIRROR_JSON, apiBaseUrl)

    suspend fun getCached(): CachedProxy? = read(cacheKey)

    suspend fun save(url: String, ttlMillis: Long) = write(cacheKey, url, ttlMillis)

    /**
     * Clears only the proxy entry; the web mirror entry stays.
     */
    suspend fun invalidate() {
        preferencesStore.remove(cacheKey)
    }

    suspend fun getWebMirror(): CachedProxy? = read(webMirrorKey)

    suspend fun saveWebMirror(url: String, ttlMillis: Long) = write(webMirrorKey, url, ttlMillis)

    /**
     * Expiry is not checked here, so callers compare expiresAtMillis themselves. Undecodable JSON
     * reads as null rather than throwing.
     */
    private suspend fun read(key: String): CachedProxy? {
        val raw = preferencesStore.getString(key) ?: return null
        val stored = runCatching { networkJson.decodeFromString(CachedProxyJson.serializer(), raw) }
            .getOrNull()
        return stored?.toDomain()
    }

    private suspend fun write(key: String, url: String, ttlMillis: Long) {
        // Expiry is stored as absolute wall-clock millis; for example, now 1000 plus ttl 60000
        // gives 61000.
        val now = Clock.System.now().toEpochMilliseconds()
        preferencesStore.putString(
            key,
            networkJson.encodeToString(
                CachedProxyJson.serializer(),
                CachedProxyJson(proxyUrl = url, expiresAtMillis = now + ttlMillis),
            ),
        )
    }

    companion object {
        /**
         * Renaming these keys orphans entries already stored under the old names.
         */
        private const val KEY_CACHED_PROXY_JSON = "cached_proxy_v1"
        private const val KEY_CACHED_WEB_MIRROR_JSON = "cached_web_mirror_v1"

        /**
         * Namespaces a cache key by backend. An empty [apiBaseUrl] keeps the
         * bare key; otherwise the base URL without trailing slashes is appended.
         */
        private fun scopedKey(base: String, apiBaseUrl: String): String =
            if (apiBaseUrl.isEmpty()) base else "${base}_${apiBaseUrl.trimEnd('/')}"
    }

    @Serializable
    private data class CachedProxyJson(
        val proxyUrl: String = "",
        val expiresAtMillis: Long = 0L,
    ) {
        /**
         * Only https URLs survive a read. A missing proxyUrl field defaults to empty and so reads
         * as null.
         */
        fun toDomain(): CachedProxy? = if (proxyUrl.startsWith("https://")) {
            CachedProxy(url = proxyUrl, expiresAtMillis = expiresAtMillis)
        } else {
            null
        }
    }
}
