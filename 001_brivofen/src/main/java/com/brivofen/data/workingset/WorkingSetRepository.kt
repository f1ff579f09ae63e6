package com.brivofen.data.workingset

import com.brivofen.core.error.ErrorMapper
import com.brivofen.crypto.decodeBase64UrlOrNull
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.retryAfterSeconds
import com.brivofen.data.network.ktor.EndpointRewriter
import com.brivofen.data.network.proxy.EndpointTarget
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Acquires and holds the remote working set — the single fetch of everything the client needs.
 *
 * This repository decides *when* to fetch. Besides shedding and failure backoff, three gates
 * stand between a non-forced refresh and the network:
 *  1. a fetched copy already in hand ([WorkingSetDocument.isEmpty]);
 *  2. a stored ticket that is not about to expire ([TICKET_REFRESH_LEAD_MILLIS]);
 *  3. a copy fetched recently ([MAX_CACHE_AGE_MILLIS]).
 *
 * The fetch itself walks the channels from [channelOrder], persists the payload of the first
 * adoptable copy, and surfaces it as [state]. Failure is silent — the last good copy stays.
 *
 * Concurrency: [load], [clear] and the commit steps of a fetch serialize on [mutex]. At most
 * one fetch runs at a time — a second [refresh] awaits the in-flight one's result. A [clear]
 * bumps [documentGeneration]; a fetch captured before it never commits, so logout cannot be
 * undone by an in-flight fetch.
 */
public class WorkingSetRepository internal constructor(
    private val api: WorkingSetApi,
    private val store: WorkingSetStore,
    /** Decides whether the authenticated channel is labelled as mirror or direct. */
    private val endpointRewriter: EndpointRewriter,
    /** The scope the fetches and the session watch run in. */
    private val appScope: CoroutineScope,
    /** Whether a tunnel is up — `true` labels the authenticated channel as tunneled. */
    private val isTunnelUp: () -> Boolean = { false },
) {
    // Empty until load runs, so isRefreshNeeded sees no document before then.
    private val _state = MutableStateFlow(WorkingSetState())

    /** The current working set — document, ticket, provenance, and whether a fetch is in flight. */
    public val state: StateFlow<WorkingSetState> = _state.asStateFlow()

    /** The ticket of the current document, for callers that render or route on it. */
    public val ticket: StateFlow<EntitlementTicket?> =
        _state
            .map { it.ticket }
            .distinctUntilChanged()
            .stateIn(appScope, SharingStarted.Eagerly, initialValue = null)

    /** The current document without suspending. */
    public fun documentNow(): WorkingSetDocument? = state.value.document

    private val mutex = Mutex()

    /** Bumped by [clear]; a fetch whose generation no longer matches must not commit its result. */
    private var documentGeneration = 0L

    /** A single-flight gate: at most one fetch request runs at a time. */
    private val refreshGate = Mutex()
    // Read and written only under refreshGate.
    private var inFlightRefresh: Deferred<WorkingSetRefresh>? = null

    /** Consecutive failed fetches, driving [backoffUntil]'s multiplier. */
    private var consecutiveFailures = 0

    /** Earliest time to attempt another ordinary (non-forced) fetch after a failure. */
    private var backoffUntil: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Set when the fleet sheds load (a 429 honoring `Retry-After`): fetches are held until
     * this mark, forced ones included.
     */
    private var shedUntil: TimeSource.Monotonic.ValueTimeMark? = null

    public companion object {
        /**
         * The staleness constants are computed with a trailing 1000L. Thirty days is 2,592,000,000
         * ms, which would overflow Int.
         */
        private const val MILLIS_PER_SECOND = 1_000L

        /** A ticket this close to expiry makes the copy in hand due for a re-fetch. */
        private const val TICKET_REFRESH_LEAD_MILLIS = 2 * 24 * 60 * 60 * 1000L

        /** Age past which a cached document is re-fetched even with a fresh ticket. */
        private const val MAX_CACHE_AGE_MILLIS = 30 * 24 * 60 * 60 * 1000L

        /**
         * The base unit of the client-owned failure backoff: the gap before the next ordinary
         * fetch is attempted, doubled per further consecutive failed fetch (1m, 2m, 4m, …),
         * up to [MAX_BACKOFF_STEPS] steps.
         */
        private val REFRESH_BACKOFF_BASE = 1.minutes
        private const val MAX_BACKOFF_STEPS = 5

        /** How long to hold fetches when a 429 carries no `Retry-After`. */
        private val SHED_BACKOFF_DEFAULT = REFRESH_BACKOFF_BASE

        /** Clamps both ends: a hostile or buggy `Retry-After: 0` must not become a hot retry loop. */
        private val SHED_BACKOFF_MIN = 30.seconds
        /**
         * The shed cap keeps a large Retry-After from silencing fetches for longer than 15
         * minutes.
         */
        private val SHED_BACKOFF_MAX = 15.minutes
    }

    /**
     * Decodes the stored document into [state] without any network. Runs once at startup so
     * the ticket gate sees a cached document on the very first check.
     */
    public suspend fun load() {
        mutex.withLock {
            // Drops state left behind by older versions before anything is read.
            store.purgeLegacyState()
            // A payload that fails to decode yields a null document. The stored provenance,
            // transport and fetch time are still loaded.
            val payload = store.readPayload()
            val document = payload?.let(::decodeDocument)
            val provenance = store.readProvenance()
            val transport = store.readTransport()
            val fetchedAtMillis = store.readFetchedAtMillis()
            val hasToken = store.hasToken()
            // isRefreshing is kept from the current state, so a load that runs during a fetch does
            // not clear the flag.
            _state.update { current ->
                WorkingSetState(
                    document = document,
                    ticket = document?.ticket?.let(EntitlementTicket::parse),
                    provenance = provenance,
                    transport = transport,
                    fetchedAtMillis = fetchedAtMillis,
                    hasToken = hasToken,
                    isRefreshing = current.isRefreshing,
                )
            }
        }
    }

    /**
     * A connect just brought a tunnel up: clear the failure backoff and refresh the document.
     *
     * The failure backoff clears here deliberately: it applies to *retry trains*, and a
     * connect is a fresh user intent. Nobody waits on this method.
     */
    public fun refreshAfterConnect() {
        appScope.launch {
            // Only the failure backoff is cleared. The staleness and shed gates still decide
            // whether a fetch runs.
            clearRefreshBackoff()
            // Both the result and any exception are dropped, because nobody awaits this.
            runCatching { refresh(force = false) }
        }
    }

    /**
     * Fetches and persists the document, walking the channels in [channelOrder] — the
     * authenticated channel first, then the token API. Concurrent callers share one
     * in-flight fetch. Failure keeps the prior copy.
     *
     * A non-forced call is skipped while the copy in hand is still fresh, and held off for
     * [REFRESH_BACKOFF_BASE] multiplied by `2^(consecutiveFailures - 1)` after a failed fetch;
     * a [force] call skips both gates. Any fetch that does not fail clears the backoff.
     * While the fleet sheds load, every call is skipped.
     *
     * @param force Fetch now, skipping the staleness and backoff gates.
     * @param afterInFlight Wait for a fetch already in flight to finish before deciding,
     *   rather than joining its result.
     */
    public suspend fun refresh(
        force: Boolean,
        afterInFlight: Boolean = false,
    ): WorkingSetRefresh {
        // The gate is released before joining for the same reason. Once joined, the gates below
        // are checked again against the state that fetch left behind.
        if (afterInFlight) refreshGate.withLock { inFlightRefresh?.takeIf { it.isActive } }?.join()
        // Taken before waiting on the gate. The same instant drives the staleness check and
        // becomes the stored fetch time.
        val startedAtMillis = nowMillis()
        val walk =
            refreshGate.withLock {
                // A caller that finds a fetch running shares its result, and none of the gates
                // below apply. A forced call can therefore get the outcome of a non-forced fetch
                // that is already running.
                inFlightRefresh?.takeIf { it.isActive } ?: run {
                    if (isShedding()) {
                        // The fleet told this client to stop, forcing included.
                        return WorkingSetRefresh.Skipped
                    }
                    if (!force && !isRefreshNeeded(startedAtMillis)) return WorkingSetRefresh.Skipped
                    if (!force && isBackedOff()) return WorkingSetRefresh.Skipped
                    // Started in appScope, so a caller that is cancelled while awaiting does not
                    // cancel the shared fetch. It is stored while the gate is still held, so the
                    // next caller sees it.
                    appScope.async { runRefresh(startedAtMillis) }.also { inFlightRefresh = it }
                }
            }
        // Awaited outside refreshGate, because the fetch ends in recordRefreshOutcome, which takes
        // that same lock. Awaiting while holding it would deadlock.
        return walk.await()
    }

    /** Whether a persisted working set payload exists. */
    public suspend fun hasPersistedDocument(): Boolean = store.readPayload() != null

    /** Clears the working set whenever the session ends. */
    public fun watchSession(isLoggedIn: Flow<Boolean>) {
        appScope.launch {
            isLoggedIn.collect { loggedIn -> if (!loggedIn) clear() }
        }
    }

    /**
     * Purges everything the working set holds, ticket included, from the store and from
     * [state]. A fetch already in flight cannot resurrect it — the generation it captured
     * no longer matches.
     */
    public suspend fun clear() {
        mutex.withLock {
            store.clear()
            // Bumped under the same lock as store.clear. A commit either lands before the wipe and
            // is erased, or runs after it and sees a changed generation.
            documentGeneration += 1
            _state.value = WorkingSetState()
        }
    }

    private suspend fun runRefresh(nowMillis: Long): WorkingSetRefresh {
        _state.update { it.copy(isRefreshing = true) }
        val outcome =
            try {
                walkChannels(nowMillis)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the catch-all. A cancelled fetch is therefore
                // not recorded as a failure, and recordRefreshOutcome is not reached.
                throw e
            } catch (e: Throwable) {
                // Any other error is a failed fetch and feeds the backoff.
                WorkingSetRefresh.Failed
            } finally {
                // Runs on success, failure and cancellation alike, so isRefreshing never stays
                // true.
                _state.update { it.copy(isRefreshing = false) }
            }
        recordRefreshOutcome(outcome)
        return outcome
    }

    private suspend fun walkChannels(nowMillis: Long): WorkingSetRefresh {
        // The generation is captured before any network call, and the mutex is not held while
        // channels are walked. adopt and recordUnchanged compare against this value under the
        // lock.
        val generation = mutex.withLock { documentGeneration }
        ensureToken()
        // The channel that answered, even when its copy was not adopted — touch stamps must
        // name the path that was actually usable (below).
        var reachedVia: WorkingSetChannel? = null
        for (attempt in channelOrder()) {
            when (val outcome = attempt.fetch()) {
                is ChannelOutcome.Served -> {
                    val envelope = outcome.envelope
                    // A payload that does not decode leaves reachedVia unset. That rung counts as
                    // no answer, and if no other rung answers the walk is a failure.
                    val document = decodeDocument(envelope.payload) ?: continue
                    reachedVia = attempt.channel
                    when (adopt(envelope.payload, document, attempt.channel, nowMillis, generation)) {
                        Adoption.ADOPTED -> return WorkingSetRefresh.Updated(attempt.channel)
                        Adoption.SUPERSEDED -> return WorkingSetRefresh.Skipped
                        // The rung answered, but with a copy older than the one in hand —
                        // an out-of-date replica or a replayed old envelope. Nothing changes;
                        // a fresher rung may still answer.
                        Adoption.NOT_NEWER -> Unit
                    }
                }
                is ChannelOutcome.Shedding -> {
                    // Stored under refreshGate, which is also where isShedding is read in refresh.
                    deferForShedding(outcome.retryAfter)
                    return WorkingSetRefresh.Skipped
                }
                ChannelOutcome.NoAnswer -> Unit
            }
        }
        // A rung answered but nothing was adopted: the copy in hand is current, so its fetch
        // time is refreshed. No rung answered: a failure for the backoff.
        val transport = reachedVia ?: return WorkingSetRefresh.Failed
        return recordUnchanged(transport, nowMillis, generation)
    }

    private suspend fun recordUnchanged(
        transport: WorkingSetChannel,
        nowMillis: Long,
        generation: Long,
    ): WorkingSetRefresh =
        mutex.withLock {
            // A clear since capture means the wiped store must not regain a fetch stamp.
            if (documentGeneration != generation) return WorkingSetRefresh.Skipped
            store.touchFetched(transport, nowMillis)
            _state.update { it.copy(transport = transport, fetchedAtMillis = nowMillis) }
            WorkingSetRefresh.Unchanged(transport)
        }

    private suspend fun recordRefreshOutcome(outcome: WorkingSetRefresh) {
        refreshGate.withLock {
            // Only Failed starts the backoff. Updated, Unchanged and Skipped all clear it,
            // including a Skipped caused by a shed or by clear.
            if (outcome is WorkingSetRefresh.Failed) {
                consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(MAX_BACKOFF_STEPS)
                // Worked numbers for failures 1 through 5: 1m, 2m, 4m, 8m and 16m. The count is
                // capped at MAX_BACKOFF_STEPS, so the gap never exceeds 16 minutes.
                backoffUntil = TimeSource.Monotonic.markNow() + REFRESH_BACKOFF_BASE * (1 shl (consecutiveFailures - 1))
            } else {
                consecutiveFailures = 0
                backoffUntil = null
            }
        }
    }

    // No mark, or a mark already passed, means not backed off.
    private fun isBackedOff(): Boolean = backoffUntil?.hasPassedNow() == false

    private suspend fun deferForShedding(retryAfter: Duration) {
        refreshGate.withLock { shedUntil = TimeSource.Monotonic.markNow() + retryAfter }
    }

    private fun isShedding(): Boolean = shedUntil?.hasPassedNow() == false

    /** Forgets accumulated failures so the next ordinary fetch is not held back by them. */
    private suspend fun clearRefreshBackoff() {
        refreshGate.withLock {
            consecutiveFailures = 0
            backoffUntil = null
        }
    }

    private fun isRefreshNeeded(nowMillis: Long): Boolean {
        val current = state.value
        val document = current.document
        if (document == null || document.isEmpty) return true
        val fetchedAt = current.fetchedAtMillis
        // A fetchedAt of zero or below counts as never fetched. A now earlier than fetchedAt means
        // the wall clock moved backwards, and either case forces a fetch.
        if (fetchedAt <= 0 || nowMillis < fetchedAt || nowMillis - fetchedAt >= MAX_CACHE_AGE_MILLIS) return true
        val expiresAtSeconds = current.ticket?.expiresAtEpochSeconds
        if (expiresAtSeconds == null || expiresAtSeconds <= 0) return true
        // The expiry is in seconds and is scaled to millis. For example, an expiry 3 days away
        // leaves 259,200,000 ms, which is above the 172,800,000 ms lead, so no fetch. At 1 day
        // away a fetch is due.
        return expiresAtSeconds * MILLIS_PER_SECOND - nowMillis <= TICKET_REFRESH_LEAD_MILLIS
    }

    private suspend fun ensureToken() {
        mutex.withLock {
            // The mutex is held across the token request. While it runs, load and clear wait
            // behind it.
            if (store.readToken() != null) return
            try {
                val response = api.issueToken()
                if (!response.status.isSuccess()) {
                    ErrorMapper.fromApiResponse(
                        response.status.value,
                        response.bodyAsText(),
                        response.headers["Retry-After"],
                    )
                    return
                }
                val token = response.body<WorkingSetTokenResponse>().data?.token
                // A missing or blank token is not stored, so the token channel stays out of
                // channelOrder.
                if (!token.isNullOrBlank()) {
                    store.saveToken(token)
                    _state.update { it.copy(hasToken = true) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Best-effort: without a token the token channel is simply left out.
            }
        }
    }

    /** The channels in the order they are tried. The token channel appears only once a token is stored. */
    private suspend fun channelOrder(): List<ChannelAttempt> {
        val attempts = mutableListOf<ChannelAttempt>()
        // The authenticated channel goes first; the token channel follows when a token is stored.
        attempts += ChannelAttempt(authenticatedChannelLabel()) {
            fetchChannel { channelRequest(endpointRewriter) }
        }
        // The store is read again here, after ensureToken, so a token issued by this same fetch is
        // included.
        store.readToken()?.let { token ->
            attempts += ChannelAttempt(WorkingSetChannel.TOKEN_API) {
                fetchChannel { tokenRequest(endpointRewriter, token) }
            }
        }
        return attempts
    }

    private fun authenticatedChannelLabel(): WorkingSetChannel =
        when {
            // With the tunnel up the request rides it, so the provenance names the tunnel.
            isTunnelUp() -> WorkingSetChannel.TUNNELED_API
            endpointRewriter.cachedNow() is EndpointTarget.Proxy ->
                WorkingSetChannel.MIRROR_API
            else -> WorkingSetChannel.DIRECT_API
        }

    private suspend fun fetchChannel(call: suspend () -> HttpResponse): ChannelOutcome =
        try {
            val response = call()
            // Checked before the status gate: a 429 must hold off further fetches rather than
            // fall through to the next rung.
            if (response.status == HttpStatusCode.TooManyRequests) {
                ChannelOutcome.Shedding(retryAfterFor(response))
            } else if (!response.status.isSuccess()) {
                ChannelOutcome.NoAnswer
            } else {
                val body = response.bodyAsText()
                val data = networkJson.decodeFromString<WorkingSetEnvelopeResponse>(body).data
                // A blank payload counts as no answer, and the walk moves on to the next rung.
                data?.takeIf { it.payload.isNotBlank() }?.let(ChannelOutcome::Served)
                    ?: ChannelOutcome.NoAnswer
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ChannelOutcome.NoAnswer
        }

    /**
     * The fleet's requested quiet period, clamped to a sane band: a missing header falls back
     * to [SHED_BACKOFF_DEFAULT], and the floor keeps a `Retry-After: 0` (whether from a bug or
     * a hostile middlebox) from collapsing the shed into a hot retry loop.
     */
    private fun retryAfterFor(response: HttpResponse): Duration {
        // Worked numbers: Retry-After 5 gives 30s, 600 gives 10m, 3600 gives 15m, and no header
        // gives 1m.
        val seconds = retryAfterSeconds(response) ?: return SHED_BACKOFF_DEFAULT
        return seconds.seconds.coerceIn(SHED_BACKOFF_MIN, SHED_BACKOFF_MAX)
    }

    /** Base64url → JSON. `null` on any decode failure, so the last good copy is never overwritten. */
    private fun decodeDocument(payload: String): WorkingSetDocument? {
        val bytes = decodeBase64UrlOrNull(payload) ?: return null
        return runCatching {
            networkJson.decodeFromString<WorkingSetDocument>(bytes.decodeToString())
        }.getOrNull()
    }

    private suspend fun adopt(
        payload: String,
        document: WorkingSetDocument,
        transport: WorkingSetChannel,
        nowMillis: Long,
        generation: Long,
    ): Adoption =
        mutex.withLock {
            if (documentGeneration != generation) return Adoption.SUPERSEDED
            val current = _state.value.document
            // The comparison is strict, so a copy with an equal issuedAt is adopted and its fetch
            // time is stamped as now.
            if (current != null && document.issuedAt < current.issuedAt) {
                // issuedAt orders documents from one authority; an older envelope is a delayed
                // or replayed response, adopting it would move the client backwards. Freshness
                // bookkeeping is left untouched — a right-now stamp would misstate the age of
                // the copy kept — and a fresher rung still gets its say.
                return Adoption.NOT_NEWER
            }
            // Read while the mutex is held, so provenance cannot change between this read and the
            // save below.
            val provenance = provenanceAfter(transport)
            store.savePayload(payload, provenance, transport, nowMillis)
            _state.update {
                it.copy(
                    document = document,
                    ticket = EntitlementTicket.parse(document.ticket),
                    provenance = provenance,
                    transport = transport,
                    fetchedAtMillis = nowMillis,
                )
            }
            Adoption.ADOPTED
        }

    /**
     * The provenance a fresh copy carries. A copy from the token API keeps the provenance
     * already stored, falling back to the token API when none is.
     */
    private suspend fun provenanceAfter(transport: WorkingSetChannel): WorkingSetChannel {
        // The token API never replaces provenance set by another channel. Only when nothing is
        // stored does it name itself.
        if (transport != WorkingSetChannel.TOKEN_API) return transport
        return store.readProvenance() ?: WorkingSetChannel.TOKEN_API
    }

    // Wall-clock millis are used for the persisted fetch stamps. Backoff and shed marks use the
    // monotonic source instead, so clock changes cannot stretch or skip them.
    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /** What one rung returned: an envelope, a shed, or nothing usable. */
    private sealed interface ChannelOutcome {
        data class Served(val envelope: WorkingSetEnvelope) : ChannelOutcome
        data object NoAnswer : ChannelOutcome
        data class Shedding(val retryAfter: Duration) : ChannelOutcome
    }

    private enum class Adoption { ADOPTED, NOT_NEWER, SUPERSEDED }

    private class ChannelAttempt(
        val channel: WorkingSetChannel,
        val fetch: suspend () -> ChannelOutcome,
    )
}
