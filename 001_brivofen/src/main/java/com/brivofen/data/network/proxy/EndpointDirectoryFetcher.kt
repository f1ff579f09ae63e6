/*
 * Fetches a JSON list of https endpoint URLs from mirror base URLs, falling back to a disk cache.
 * Every mirror from the primary CSV is tried before any from the fallback CSV, and each group is
 * shuffled on every call. The first response that parses to a non-empty list wins, and its raw
 * body is saved to the cache. If all mirrors fail or the deadline runs out, the cached body is
 * parsed again.
 */
package com.brivofen.data.network.proxy

import com.brivofen.data.network.networkJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Clock

class EndpointDirectoryFetcher(
    private val probeClient: HttpClient,
    private val primaryCsv: String,
    private val fallbackCsv: String,
    private val cacheStore: EndpointDirectoryCacheStore? = null,
) {
    /**
     * A null deadline means no limit. Returns null when no mirror succeeds and the cache is absent
     * or holds an unparsable body.
     */
    suspend fun fetchAny(deadlineMillis: Long? = null): DirectoryResult? {
        val mirrors = parseAndShuffle(primaryCsv) + parseAndShuffle(fallbackCsv)

        // Try mirrors in order while there is still time for a full request before the deadline.
        val fresh = mirrors.asSequence()
            .takeWhile { hasBudgetFor(deadlineMillis) }
            .firstNotNullOfOrNull { tryFetchAt("$it/$DIRECTORY_OBJECT") }

        fresh?.let { return DirectoryResult(it, DirectorySource.MIRROR) }

        return diskFallback()
    }

    /**
     * A mirror is tried only if its full timeout fits: at now 1000, a deadline of 9000 passes and
     * 8999 stops the loop.
     */
    private fun hasBudgetFor(deadlineMillis: Long?): Boolean =
        deadlineMillis == null ||
            Clock.System.now().toEpochMilliseconds() + MIRROR_TIMEOUT_MILLIS <= deadlineMillis

    private suspend fun diskFallback(): DirectoryResult? {
        val cached = cacheStore?.readEntry(DIRECTORY_OBJECT) ?: return null
        return parseForwarders(cached.body)?.let { DirectoryResult(it, cached.source) }
    }

    suspend fun invalidateCache() {
        cacheStore?.invalidate(DIRECTORY_OBJECT)
    }

    /**
     * A non-success status, a thrown error or a parse failure gives null, so the next mirror is
     * tried. Cancellation is rethrown so the coroutine can still stop.
     */
    private suspend fun tryFetchAt(url: String): List<String>? =
        try {
            val response = probeClient.get(url) {
                timeout { requestTimeoutMillis = MIRROR_TIMEOUT_MILLIS }
            }
            if (!response.status.isSuccess()) {
                null
            } else {
                val body = response.bodyAsText()
                parseForwarders(body)?.also {
                    // The body is saved only after it parses.
                    cacheStore?.save(DIRECTORY_OBJECT, body, DIRECTORY_CACHE_TTL_MILLIS)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }

    // Accepts only https endpoints; an empty or malformed list yields null.
    private fun parseForwarders(body: String): List<String>? =
        runCatching { networkJson.decodeFromString<List<String>>(body) }
            .getOrNull()
            ?.map { it.trim().trimEnd('/') }
            ?.filter { it.startsWith("https://") }
            ?.shuffled()
            ?.takeIf { it.isNotEmpty() }

    private fun parseAndShuffle(csv: String): List<String> =
        EndpointCsv.parse(csv).shuffled()

    companion object {
        private const val DIRECTORY_OBJECT = "endpoints.json"

        private const val MIRROR_TIMEOUT_MILLIS = 8_000L

        // Seven days.
        private const val DIRECTORY_CACHE_TTL_MILLIS = 604_800_000L
    }
}
