package com.brivofen.data.network.proxy

import com.brivofen.data.network.ktor.EndpointRewriter
import com.brivofen.data.network.ktor.looksLikeInterception
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class ApiEndpointResolver(
    private val cacheStore: ApiEndpointCacheStore,
    private val directoryFetcher: EndpointDirectoryFetcher,
    private val probeClient: HttpClient,
    private val countryProvider: CountryProvider,
    private val apiBaseUrl: String,
    private val webBaseUrl: String,
    private val mirrorsEnabled: Boolean,
    /** Built-in forwarders, tried after the ones from the fetched directory. */
    private val bootstrapForwarders: List<String> = emptyList(),
) : EndpointRewriter {

    private val mutex = Mutex()

    /** Level 1 — the forwarder currently in use, shared process-wide until it expires. */
    @Volatile
    private var pinnedProxy: ProxyPin? = null

    /** Level 3 — the last Direct verdict plus whether it was BLIND (origin unreachable and
     *  no forwarder answered), with its own expiry and failure streak. */
    @Volatile
    private var directDecision: DirectDecision? = null

    /** One-line summary of the last routing decision. */
    @Volatile
    var lastDecision: String = "not resolved yet"
        private set

    /** Link mirror rounds get their own lock so they never queue behind [resolve]. */
    private val linkMutex = Mutex()

    /** Stale-directory detector: how many consecutive rounds blamed the directory copy, and
     *  when that streak started. */
    private var staleDirectoryStreak = 0
    /**
     * These two fields are only touched from noteDirectoryHealth, which runs only under [mutex]
     * via resolve.
     */
    private var staleDirectorySinceMillis = 0L

    /** The WEB mirror used for pages and links, kept separate from [pinnedProxy], which
     *  rewrites the API's requests.
     *
     *  [WebMirror.freshUntilMillis] bounds how long it counts as live without a re-check;
     *  [WebMirror.stickyUntilMillis] bounds how long it is kept as a candidate at all. */
    @Volatile
    private var webMirror: WebMirror? = null

    /**
     * An active pin takes priority over a direct verdict; when both have expired, null sends the
     * caller on to resolve.
     */
    override fun cachedNow(): EndpointTarget? = activePin() ?: directDecision?.let {
        // Direct decisions expire on their own TTL.
        if (nowMillis() < it.expiresAtMillis) EndpointTarget.Direct else null
    }

    private fun activePin(): EndpointTarget.Proxy? =
        pinnedProxy?.takeIf { nowMillis() < it.expiresAtMillis }?.target

    /** Only a pin probed by this process counts as a live mirror; a disk-restored pin is an
     *  unverified bet. */
    private fun measuredPin(): EndpointTarget.Proxy? =
        pinnedProxy?.takeIf { it.measured && nowMillis() < it.expiresAtMillis }?.target

    override suspend fun resolve(): EndpointTarget = mutex.withLock {
        if (!mirrorsEnabled) return@withLock EndpointTarget.Direct
        // Concurrent callers wait on the lock and then get the cached verdict, so only one
        // resolution runs at a time.
        cachedNow() ?: resolveLocked()
    }

    private suspend fun resolveLocked(): EndpointTarget {
        // 1. An unexpired disk entry, restored without re-probing.
        cacheStore.getCached()?.takeIf { !it.isExpired() }
            ?.let { return pinProxy(it.url, it.expiresAtMillis) }

        // 2. Probe the origin.
        if (canReachDirect()) return pinDirect(blind = false)

        // 3. Select ONE working forwarder and bind everything to it.
        return selectAndPinForwarder()
    }

    private suspend fun selectAndPinForwarder(): EndpointTarget {
        val working = selectWorkingForwarder()
        val proxy = working?.let {
            // The disk entry and the in-memory pin share the same 24 h lifetime.
            cacheStore.save(it, CACHE_TTL_MILLIS)
            pinProxy(it, nowMillis() + CACHE_TTL_MILLIS, measured = true)
        }
        // 4. No forwarder answered: go direct blind, with a growing backoff.
        return proxy ?: pinDirect(blind = true)
    }

    /** Base URL for web pages served from the API host: a reachable mirror, else
     *  [apiBaseUrl]. Never probes. */
    suspend fun resolveWebBaseUrl(): String = reachableBase(apiBaseUrl)

    /** Base URL for web-app pages: a reachable mirror, else [webBaseUrl]. Never probes. */
    suspend fun resolveWebPageBaseUrl(): String = reachableBase(webBaseUrl)

    /**
     * Rewrite a web link that points at [webBaseUrl] onto the reachable mirror, keeping its
     * path, query and fragment. Any other URL is returned unchanged.
     */
    suspend fun mirrorWebLink(url: String): String {
        // Trimming means a configured trailing slash does not have to appear in the link.
        val base = webBaseUrl.trimEnd('/')
        if (!url.startsWith(base, ignoreCase = true)) return url
        // Only rewrite on an exact boundary, so `base` cannot match a longer host name.
        val tail = url.substring(base.length)
        if (tail.isNotEmpty() && tail[0] !in LINK_REST_STARTS) return url
        return "${resolveWebPageBaseUrl().trimEnd('/')}$tail"
    }

    private suspend fun reachableBase(canonical: String): String {
        if (!mirrorsEnabled) return canonical
        // A live mirror first, then any known one, else the canonical host.
        return liveMirror()
            ?: knownMirror()
            ?: canonical
    }

    /** A mirror known to be live right now: a pin this process probed, or a web mirror
     *  still inside its fresh window. */
    private fun liveMirror(): String? =
        measuredPin()?.baseUrl
            ?: webMirror?.takeIf { nowMillis() < it.freshUntilMillis }?.baseUrl

    /** A KNOWN mirror that may be stale or dead: the active pin, the web mirror, the link
     *  host stored on disk, or the first https bootstrap forwarder. */
    private suspend fun knownMirror(): String? = activePin()?.baseUrl
        ?: webMirror?.baseUrl
        ?: storedLinkHost()?.url
        ?: bootstrapForwarders.firstOrNull { it.startsWith("https://") }?.trimEnd('/')

    /** Run ONE link-mirror round under [linkMutex] and a timeout, unless a live mirror
     *  already exists. Skipped when mirrors are disabled or the origin is presumed blocked. */
    suspend fun refreshLinkMirror() {
        if (!mirrorsEnabled || originPresumedBlocked()) return
        // With a 26 s budget, the directory fetch must finish by about 16 s so one 10 s probe
        // still fits. The whole round sits inside the 30 s timeout, and waiting for the lock
        // counts toward that timeout.
        val deadline = nowMillis() + WEB_SELECT_BUDGET_MILLIS
        // runCatching also catches cancellation, so it is rethrown and the caller's cancellation
        // still propagates; any other failure is dropped.
        runCatching {
            withTimeoutOrNull(WEB_RESOLVE_TIMEOUT_MILLIS) {
                linkMutex.withLock {
                    // A live mirror may have appeared while waiting for the lock.
                    if (liveMirror() == null) runLinkRound(deadline)
                }
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    /** Keep the link mirror fresh: refresh, then wait longer while a live mirror exists and
     *  retry sooner while none does. Never returns. */
    suspend fun maintainLinkMirror(): Nothing {
        while (true) {
            refreshLinkMirror()
            // While a mirror is live, the wait equals its fresh window (1 h); otherwise the next
            // round runs after 5 min.
            delay(if (liveMirror() != null) WEB_MIRROR_FRESH_MILLIS else LINK_ROUND_RETRY_MILLIS)
        }
    }

    private suspend fun runLinkRound(deadlineMillis: Long) {
        // A host restored from disk gets freshUntilMillis = 0, so it never counts as live until it
        // passes a health check here. Its sticky window comes from the disk entry's expiry.
        val current = (webMirror ?: storedLinkHost()
            ?.let { WebMirror(it.url, freshUntilMillis = 0L, stickyUntilMillis = it.expiresAtMillis) })
            ?.takeIf { nowMillis() < it.stickyUntilMillis }
        if (current != null && healthCheck(current.baseUrl)) {
            // The last known mirror still answers: extend its fresh window.
            webMirror = current.copy(freshUntilMillis = nowMillis() + WEB_MIRROR_FRESH_MILLIS)
            return
        }
        // Otherwise probe the fleet, skipping the mirror that just failed.
        val round = probeFleet(deadlineMillis, setOfNotNull(current?.baseUrl))
        // When nothing answers, webMirror is left as it was; outside its fresh window it can still
        // be returned as a known mirror.
        round.working?.let { adoptLinkHost(it) }
    }

    private suspend fun adoptLinkHost(url: String) {
        val now = nowMillis()
        webMirror = WebMirror(
            baseUrl = url,
            freshUntilMillis = now + WEB_MIRROR_FRESH_MILLIS,
            stickyUntilMillis = now + WEB_MIRROR_STICKY_MILLIS,
        )
        // A failed disk write is ignored; the in-memory mirror is adopted anyway.
        runCatching { cacheStore.saveWebMirror(url, WEB_MIRROR_STICKY_MILLIS) }
            .onFailure { if (it is CancellationException) throw it }
    }

    /** The link host stored on disk, or null when there is none or it cannot be read. */
    private suspend fun storedLinkHost(): CachedProxy? {
        return runCatching {
            cacheStore.getWebMirror()
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    /** A full selection round: the directory it fetched, the forwarder that answered, and
     *  whether the probe budget ran out before every candidate was tried. */
    private data class FleetRound(
        val directory: DirectoryResult?,
        val working: String?,
        val ranOutOfTime: Boolean,
    )

    private suspend fun selectWorkingForwarder(): String? {
        val round = probeFleet(deadlineMillis = null)
        /**
         * There is no deadline here, so ranOutOfTime is always false and every round counts toward
         * the stale-directory streak.
         */
        noteDirectoryHealth(round.directory, round.working, countsAsFailedRound = !round.ranOutOfTime)
        return round.working
    }

    /** Fetch a directory doc and health-check its forwarders (then the bootstrap set) in
     *  order, stopping at the first that answers. With [deadlineMillis] set, no probe is
     *  started that could overrun it. */
    private suspend fun probeFleet(
        deadlineMillis: Long?,
        skip: Set<String> = emptySet(),
    ): FleetRound {
        // Leave room for at least one health probe after the directory fetch.
        val directory = directoryFetcher.fetchAny(deadlineMillis?.let { it - PROXY_HEALTH_TIMEOUT_MILLIS })
        // Directory forwarders come before the bootstrap set; distinct keeps the first occurrence.
        // Trimming runs before the skip check, so a skip entry must be given without a trailing
        // slash.
        val candidates = (directory?.forwarders.orEmpty() + bootstrapForwarders)
            .filter { it.startsWith("https://") }
            .map { it.trimEnd('/') }
            .distinct()
            .filterNot { it in skip }
        var working: String? = null
        var ranOutOfTime = false
        var index = 0
        // The loop stops at the first forwarder that answers or once the budget runs out; a
        // skipped candidate sets ranOutOfTime, so the continue ends the loop rather than trying
        // later entries.
        while (working == null && !ranOutOfTime && index < candidates.size) {
            val url = candidates[index]
            // The FIRST candidate is exempt from the budget, so every round probes at least one.
            val exemptFromBudget = index == 0
            index++
            if (!exemptFromBudget && outOfProbeBudget(deadlineMillis)) {
                ranOutOfTime = true
                continue
            }
            if (healthCheck(url)) working = url
        }
        return FleetRound(directory, working, ranOutOfTime)
    }

    /**
     * A probe starts only if it could run its full timeout and still end by the deadline. A null
     * deadline means no budget, so this is always false.
     */
    private fun outOfProbeBudget(deadlineMillis: Long?): Boolean =
        deadlineMillis != null && nowMillis() + PROXY_HEALTH_TIMEOUT_MILLIS > deadlineMillis

    /**
     * Detect a STALE directory copy: a non-mirror doc that did not list the forwarder that
     * answered (or when none answered). After enough such rounds over a long enough span,
     * the fetcher's cached copy is dropped.
     */
    private suspend fun noteDirectoryHealth(
        directory: DirectoryResult?,
        working: String?,
        countsAsFailedRound: Boolean = true,
    ) {
        // No doc, a mirror-sourced doc, or a doc that listed the working forwarder is not at fault.
        val fresh = directory == null || directory.source == DirectorySource.MIRROR ||
            working?.let { working in directory.forwarders } ?: false
        // Any fresh round wipes a streak in progress, however long it was.
        if (fresh) {
            staleDirectoryStreak = 0
            return
        }
        // A round that ran out of time before trying every candidate is not evidence.
        if (!countsAsFailedRound) return
        val now = nowMillis()
        // The span is measured from the first stale round of the current streak.
        if (staleDirectoryStreak == 0) staleDirectorySinceMillis = now
        staleDirectoryStreak++
        // Enough consecutive rounds over a long enough span: drop the cached copy and start a
        // fresh streak.
        if (staleDirectoryStreak >= MAX_STALE_DIRECTORY_ROUNDS &&
            now - staleDirectorySinceMillis >= MIN_STALE_DIRECTORY_SPREAD_MILLIS
        ) {
            // After dropping the copy, another 3 rounds over at least 6 h are needed before it is
            // dropped again.
            directoryFetcher.invalidateCache()
            staleDirectoryStreak = 0
        }
    }

    override suspend fun invalidate() = mutex.withLock {
        // The disk entry is cleared only while an unexpired pin exists; an expired pin leaves it
        // untouched.
        activePin()?.let {
            cacheStore.invalidate()
            pinnedProxy = null
            // The web mirror on the same host is dropped with the pin.
            if (webMirror?.baseUrl == it.baseUrl) webMirror = null
        }
        // A blind decision is kept so its backoff survives; any other direct verdict is dropped.
        directDecision = directDecision?.takeIf { it.blind }
    }

    private fun pinDirect(blind: Boolean): EndpointTarget {
        // The blind verdict gets its OWN backoff TTL (see [blindBackoffMillis]); a deliberate
        // direct decision keeps the normal one. Never touches the disk entry.
        val streak = if (blind) (directDecision?.takeIf { it.blind }?.failureStreak ?: 0) + 1 else 0
        val ttl = if (blind) blindBackoffMillis(streak) else DIRECT_OK_TTL_MILLIS
        // The disk entry survives, so a later resolve can still restore it in step 1.
        pinnedProxy = null
        directDecision = DirectDecision(blind, nowMillis() + ttl, streak)
        lastDecision = if (blind) {
            "Direct (BLIND — origin unreachable and no forwarder answered; retry in " +
                "${ttl / MILLIS_PER_SECOND}s, failure #$streak)"
        } else {
            "Direct (origin answered a probe)"
        }
        return EndpointTarget.Direct
    }

    private fun pinProxy(url: String, expiresAtMillis: Long, measured: Boolean = false): EndpointTarget.Proxy {
        val target = EndpointTarget.Proxy(baseUrl = url)
        pinnedProxy = ProxyPin(target = target, expiresAtMillis = expiresAtMillis, measured = measured)
        // Clearing the direct decision also ends any blind backoff streak.
        directDecision = null
        lastDecision = if (measured) {
            "Proxy $url (selected now: origin unreachable, this forwarder answered)"
        } else {
            "Proxy $url (restored from the 24h disk entry, not re-probed)"
        }
        return target
    }

    /**
     * 1 min → 2 → 4 → 8 → 15 min cap, growing with each consecutive blind failure.
     */
    private fun blindBackoffMillis(failureStreak: Int): Long {
        // Worked example: streak 1 gives 60 s, 2 gives 120 s, 3 gives 240 s, 4 gives 480 s. Streak
        // 5 shifts by 4 to 960 s, which the 900 s cap cuts back. A streak of 0 or less is treated
        // as 1.
        val shift = (failureStreak - 1).coerceIn(0, MAX_BACKOFF_SHIFT)
        return (BLIND_DIRECT_TTL_MILLIS shl shift).coerceAtMost(MAX_BLIND_DIRECT_TTL_MILLIS)
    }

    /** Probe the origin's `/api/health`, unless the origin is presumed blocked. */
    private suspend fun canReachDirect(): Boolean {
        if (originPresumedBlocked()) return false
        return executeProbe(url = apiBaseUrl.trimEnd('/') + "/api/health", timeoutMillis = DIRECT_PROBE_TIMEOUT_MILLIS)
    }

    /** The origin is presumed unreachable when the country is unknown (blank) or listed in
     *  [BLOCKED_COUNTRIES]. */
    private fun originPresumedBlocked(): Boolean =
        countryProvider.isoCountry().let { it.isBlank() || it in BLOCKED_COUNTRIES }

    private suspend fun healthCheck(proxyUrl: String): Boolean {
        return executeProbe(
            url = proxyUrl.trimEnd('/') + "/api/health",
            timeoutMillis = PROXY_HEALTH_TIMEOUT_MILLIS,
        )
    }

    private suspend fun executeProbe(url: String, timeoutMillis: Long): Boolean {
        return try {
            // The per-request timeout applies to this probe only; any non-cancellation exception
            // counts as a failed probe.
            val response = probeClient.get(url) { timeout { requestTimeoutMillis = timeoutMillis } }
            // A 2xx that looks like an interception page is not the API answering.
            response.status.isSuccess() && !response.looksLikeInterception()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            false
        }
    }

    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /** Level 1: the currently-chosen forwarder and when it expires. */
    private data class ProxyPin(
        val target: EndpointTarget.Proxy,
        val expiresAtMillis: Long,
        /** Probed by THIS process (vs. restored from disk, not re-probed). */
        val measured: Boolean,
    )

    /** Level 3: a Direct verdict. [blind] = the origin was unreachable and no forwarder
     *  answered. */
    private data class DirectDecision(val blind: Boolean, val expiresAtMillis: Long, val failureStreak: Int)

    private data class WebMirror(
        val baseUrl: String,
        val freshUntilMillis: Long,
        val stickyUntilMillis: Long,
    )

    companion object {
        /** Countries where the origin is presumed unreachable. */
        private val BLOCKED_COUNTRIES = setOf("ru", "by", "ir", "cn", "tm")
        private const val MILLIS_PER_SECOND = 1000
        /** Lifetime of a selected forwarder, on disk and in memory. */
        private const val CACHE_TTL_MILLIS = 24 * 60 * 60 * 1000L
        /** Probed origin answered. */
        private const val DIRECT_OK_TTL_MILLIS = 10 * 60 * 1000L
        /** First BLIND decision — retry fast. */
        private const val BLIND_DIRECT_TTL_MILLIS = 60 * 1000L
        /** Cap of the blind backoff. */
        private const val MAX_BLIND_DIRECT_TTL_MILLIS = 15 * 60 * 1000L
        // 60 s shifted by 4 is 960 s, already past the 15 min cap, so a larger shift would change
        // nothing.
        private const val MAX_BACKOFF_SHIFT = 4
        /** Consecutive stale rounds… */
        private const val MAX_STALE_DIRECTORY_ROUNDS = 3
        /** …spanning at least this long, before the cached directory copy is dropped. */
        private const val MIN_STALE_DIRECTORY_SPREAD_MILLIS = 6 * 60 * 60 * 1000L
        private const val DIRECT_PROBE_TIMEOUT_MILLIS = 10_000L
        private const val PROXY_HEALTH_TIMEOUT_MILLIS = 10_000L
        // This is longer than the 26 s probe budget, which leaves room for the lock wait.
        private const val WEB_RESOLVE_TIMEOUT_MILLIS = 30_000L
        /** Probe budget of one link round. */
        private const val WEB_SELECT_BUDGET_MILLIS = 26_000L
        /** How long a web mirror counts as live after it answered. */
        private const val WEB_MIRROR_FRESH_MILLIS = 60 * 60 * 1000L
        /** How long a web mirror is kept as a candidate. */
        private const val WEB_MIRROR_STICKY_MILLIS = 24 * 60 * 60 * 1000L
        /** Delay before the next link round while no live mirror exists. */
        private const val LINK_ROUND_RETRY_MILLIS = 5 * 60 * 1000L
        /** Characters that may follow the base URL in a link that gets rewritten. */
        private const val LINK_REST_STARTS = "/?#"
    }
}
