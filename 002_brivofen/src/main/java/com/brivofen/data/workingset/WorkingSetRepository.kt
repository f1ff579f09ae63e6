package com.brivofen.data.workingset

import com.brivofen.core.error.ErrorMapper
import com.brivofen.crypto.decodeBase64UrlOrNull
import com.brivofen.data.VpnServer
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.retryAfterSeconds
import com.brivofen.data.network.ktor.EndpointRewriter
import com.brivofen.data.network.proxy.EndpointTarget

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import java.util.LinkedHashSet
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
import kotlinx.serialization.decodeFromString

class WorkingSetRepository(
    private val api: WorkingSetApi,
    private val store: WorkingSetStore,
    private val endpointRewriter: EndpointRewriter,
    private val appScope: CoroutineScope,
    private val isTunnelUp: () -> Boolean = { false },
) {
    private val _state = MutableStateFlow(WorkingSetState())
    val state: StateFlow<WorkingSetState> = _state.asStateFlow()

    // Shared eagerly, so the value is current even with no collectors; it starts as null until the
    // first state maps through.
    val ticket: StateFlow<EntitlementTicket?> = _state
        .map { it.ticket }
        .distinctUntilChanged()
        .stateIn(appScope, SharingStarted.Eagerly, null)

    // Serializes store access and document state writes.
    private val mutex = Mutex()
    private var documentGeneration = 0L

    // Single-flight refresh guard: a call arriving while one is in flight joins it (and reports
    // its outcome) instead of launching a duplicate.
    private val refreshGate = Mutex()
    private var inFlightRefresh: Deferred<WorkingSetRefresh>? = null

    // Consecutive-failure count and the `TimeSource.Monotonic` mark before which the next
    // network refresh is suppressed. Read/written only under `refreshGate`; `elapsedNow()` is
    // immune to wall-clock steps so a background backoff cannot be bypassed by a clock change.
    private var consecutiveFailures = 0
    private var backoffUntil: TimeSource.Monotonic.ValueTimeMark? = null

    // `TimeSource.Monotonic` deadline before which the next network refresh is suppressed
    // because the working set authority declared itself overloaded (a Retry-After 429).
    // Read/written only under `refreshGate`; monotonic for the same wall-clock-immunity reason.
    private var shedUntil: TimeSource.Monotonic.ValueTimeMark? = null

    // Mark of the last claimed moved-node heal, and the bounded memory of move signatures
    // already heal-fetched (cleared whole once it reaches capacity). Read/written only under
    // `refreshGate`.
    private var movedNodeHealAt: TimeSource.Monotonic.ValueTimeMark? = null
    private val settledMoves: MutableSet<String> = LinkedHashSet()

    fun documentNow(): WorkingSetDocument? = _state.value.document

    suspend fun load() {
        mutex.withLock {
            // Clears state left behind by older store layouts before reading.
            store.purgeLegacyState()
            val document = store.readPayload()?.let { payload -> decodeDocument(payload) }
            val provenance = store.readProvenance()
            val transport = store.readTransport()
            val fetchedAtMillis = store.readFetchedAtMillis()
            val hasToken = store.hasToken()
            val ticket = document?.ticket?.let { EntitlementTicket.parse(it) }

            // isRefreshing is carried over because load can run while a refresh is in flight.
            _state.update {
                WorkingSetState(
                    document = document,
                    ticket = ticket,
                    provenance = provenance,
                    transport = transport,
                    fetchedAtMillis = fetchedAtMillis,
                    hasToken = hasToken,
                    isRefreshing = it.isRefreshing,
                )
            }
        }
    }

    fun refreshAfterConnect() {
        appScope.launch {
            // Backoff is cleared before the refresh, so it gates only on shedding and staleness.
            clearRefreshBackoff()
            runCatching { refresh(force = false) }
        }
    }

    suspend fun refresh(force: Boolean, afterInFlight: Boolean = false): WorkingSetRefresh {
        if (afterInFlight) {
            // Wait out a refresh already in flight, then decide afresh.
            refreshGate.withLock { inFlightRefresh?.takeIf { it.isActive } }?.join()
        }

        val nowMillis = nowMillis()

        // The decision is made under refreshGate, but the await happens outside it, because
        // runRefresh ends in recordRefreshOutcome, which takes the same non-reentrant gate. A
        // `return` inside this inline lambda leaves the call and releases the lock.
        val deferred = refreshGate.withLock {
            val existing = inFlightRefresh
            // A caller that joins an active refresh skips every gate below, including force, and
            // gets that refresh's outcome.
            if (existing != null && existing.isActive) {
                existing
            } else {
                // Shedding is checked first and applies even to forced calls.
                if (isShedding()) return skipped(RefreshSkip.SHEDDING, force)
                if (!force && !isRefreshNeeded(nowMillis)) return skipped(RefreshSkip.NOT_NEEDED, force)
                // Forced refreshes bypass the failure backoff; shedding is honored regardless.
                if (!force && isBackedOff()) return skipped(RefreshSkip.BACKOFF, force)

                // Launched in appScope rather than the caller's scope, so a cancelled caller stops
                // only its own await and the shared refresh still completes for the other joiners.
                appScope.async {
                    runRefresh(nowMillis, forced = force)
                }.also { inFlightRefresh = it }
            }
        }

        return deferred.await()
    }

    /** Journals a gated-out refresh call and hands back the skip outcome. */
    private fun skipped(reason: RefreshSkip, forced: Boolean): WorkingSetRefresh {
        val remaining = when (reason) {
            RefreshSkip.SHEDDING -> shedUntil
            RefreshSkip.BACKOFF -> backoffUntil
            RefreshSkip.NOT_NEEDED -> null
        }?.let { -it.elapsedNow() }
        journalRefreshSkipped(reason, forced, remaining)
        return WorkingSetRefresh.Skipped
    }

    suspend fun hasPersistedDocument(): Boolean {
        return store.readPayload() != null
    }

    fun watchSession(isLoggedIn: Flow<Boolean>) {
        appScope.launch {
            var wasLoggedIn: Boolean? = null
            isLoggedIn.distinctUntilChanged().collect { loggedIn ->
                try {
                    if (loggedIn) {
                        // A working set stored from a subscription link is dropped once logged in.
                        if (store.readProvenance() == WorkingSetChannel.SUBSCRIPTION_LINK) clear()
                        // Forces only on a logged-out to logged-in transition. The first emission
                        // (null before it) refreshes without force.
                        val shouldForceRefresh = wasLoggedIn == false
                        runCatching { refresh(force = shouldForceRefresh) }
                            .onFailure { error -> if (error is CancellationException) throw error }
                    } else if (wasLoggedIn == true) {
                        // A logged-out value before any login leaves the stored working set intact.
                        clear()
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // Other failures are only logged, so collection goes on with the next value.
                    println("W/WorkingSetRepository: session wipe (loggedIn=$loggedIn) failed: ${t.message}")
                }
                wasLoggedIn = loggedIn
            }
        }
    }

    suspend fun clear() {
        mutex.withLock {
            store.clear()
            // Bumping the generation makes any walk already past its fetch drop its result in
            // adopt or recordUnchanged.
            documentGeneration += 1
            // Back to the zero value: a signed-out repository should report no token/document.
            _state.value = WorkingSetState()
        }
    }

    fun checkMovedNodes(catalogue: List<VpnServer>) {
        // A cheap check on the calling thread avoids launching when nothing has moved.
        val document = documentNow() ?: return
        if (movedNodes(document, catalogue).isEmpty()) return
        appScope.launch {
            runCatching { healMovedNodes(catalogue) }
                .onFailure { error -> if (error is CancellationException) throw error }
        }
    }

    /**
     * Forces one re-fetch for moved nodes not yet healed, after joining any refresh already
     * in flight.
     */
    private suspend fun healMovedNodes(catalogue: List<VpnServer>) {
        // Joined outside the gate for the same reason as in refresh: the in-flight job needs
        // refreshGate to record its outcome.
        refreshGate.withLock { inFlightRefresh?.takeIf { it.isActive } }?.join()
        val document = documentNow()
        val moved = document?.let { movedNodes(it, catalogue) } ?: emptyList()
        // The claim runs under refreshGate because it reads and writes shedding, backoff and heal
        // state.
        val due = if (moved.isEmpty()) emptyList() else refreshGate.withLock { claimMovedNodeHeal(moved) }
        if (due.isEmpty()) return
        journalStaleNodes(due)
        val outcome = refresh(force = true)
        // Skipped covers shedding, backoff and a superseded walk; none of these settle, so the
        // moves stay due.
        if (outcome is WorkingSetRefresh.Updated || outcome is WorkingSetRefresh.Unchanged) {
            // Settle only after a fetch that answered; shed, failed or skipped outcomes leave
            // the moves due.
            refreshGate.withLock { settleMoves(due) }
        }
    }

    /**
     * Returns the unsettled moves due for a forced heal — none while shedding, backed off or
     * within the heal interval of the last claim — and starts a new interval when any are
     * claimed.
     */
    private fun claimMovedNodeHeal(moved: List<MovedNode>): List<MovedNode> {
        val unsettled = moved.filterNot { it.signature in settledMoves }
        val due = when {
            unsettled.isEmpty() -> emptyList()
            isShedding() -> emptyList()
            isBackedOff() -> emptyList()
            // `TimeSource.Monotonic` keeps the interval immune to wall-clock steps.
            movedNodeHealAt?.let { it.elapsedNow() < MOVED_NODE_HEAL_INTERVAL } == true -> emptyList()
            else -> unsettled
        }
        // The interval restarts only when something is claimed, so an empty check never delays a
        // later heal.
        if (due.isNotEmpty()) movedNodeHealAt = TimeSource.Monotonic.markNow()
        return due
    }

    /** Settles every healed move; clears the whole bounded set once it reaches capacity. */
    private fun settleMoves(healed: List<MovedNode>) {
        // The set is cleared before adding, so it can briefly hold more than 64 entries. At 64
        // entries, settling 3 moves leaves exactly those 3.
        if (settledMoves.size >= MAX_SETTLED_MOVES) settledMoves.clear()
        settledMoves += healed.map { it.signature }
    }

    private suspend fun runRefresh(
        nowMillis: Long,
        forced: Boolean,
    ): WorkingSetRefresh {
        _state.update { it.copy(isRefreshing = true) }
        val journal = RefreshJournal(forced) { documentNow() }
        // The finally clears isRefreshing even on cancellation. A CancellationException is
        // rethrown, so a cancelled walk never reaches recordRefreshOutcome and leaves the backoff
        // untouched.
        val outcome = try {
            runCatching { walkChannels(nowMillis, journal) }
                .onFailure { error -> if (error is CancellationException) throw error }
                .getOrElse { error ->
                    journal.failed(error)
                    WorkingSetRefresh.Failed
                }
        } finally {
            _state.update { it.copy(isRefreshing = false) }
        }

        recordRefreshOutcome(outcome)
        return outcome
    }

    private suspend fun walkChannels(
        nowMillis: Long,
        journal: RefreshJournal,
    ): WorkingSetRefresh {
        // Captured before any network call so a clear() landing during the fetch is detectable at
        // write time.
        val startedGeneration = mutex.withLock { documentGeneration }
        ensureToken()

        var reachedVia: WorkingSetChannel? = null
        for (attempt in channelOrder()) {
            when (val outcome = attempt.fetch()) {
                is ChannelOutcome.Served -> {
                    val envelope = outcome.envelope
                    // An undecodable body is no answer: the channel stays unreached; walk on.
                    val document = decodeDocument(envelope.payload)
                    if (document == null) {
                        journal.attempt(attempt.channel, "undecodable")
                        continue
                    }
                    // Set for a NotNewer document too, and the loop goes on to the next channel.
                    // The last channel that served a decodable document becomes the recorded
                    // transport.
                    reachedVia = attempt.channel
                    when (val adoption = adopt(envelope.payload, document, attempt.channel, nowMillis, startedGeneration)) {
                        is Adoption.Adopted -> {
                            journal.adopted(attempt.channel, adoption.provenance, document)
                            return WorkingSetRefresh.Updated(attempt.channel)
                        }
                        Adoption.Superseded -> {
                            journal.superseded(attempt.channel)
                            return WorkingSetRefresh.Skipped
                        }
                        is Adoption.NotNewer -> journal.notNewer(attempt.channel, document, adoption.held)
                    }
                }

                is ChannelOutcome.Shedding -> {
                    // Shedding ends the whole walk: the remaining channels are not tried while the
                    // authority is overloaded.
                    deferForShedding(outcome.retryAfter)
                    journal.shed(attempt.channel, outcome.retryAfter)
                    return WorkingSetRefresh.Skipped
                }
                ChannelOutcome.NoAnswer -> journal.attempt(attempt.channel, "no_answer")
            }
        }

        // A channel that served a decodable but not newer document counts as unchanged; no
        // such channel at all is a failure.
        val transport = reachedVia ?: run {
            journal.failed()
            // No channel served a decodable document; this counts toward the failure backoff.
            return WorkingSetRefresh.Failed
        }
        return recordUnchanged(transport, nowMillis, startedGeneration, journal)
    }

    /**
     * Records a walk where a channel answered but nothing newer was adopted: only the
     * transport and the freshness timestamp advance.
     */
    private suspend fun recordUnchanged(
        transport: WorkingSetChannel,
        nowMillis: Long,
        generation: Long,
        journal: RefreshJournal,
    ): WorkingSetRefresh {
        mutex.withLock {
            if (documentGeneration != generation) {
                // A clear() landed between fetch and write: the freshness stamp would belong
                // to a document no longer held.
                journal.superseded(transport)
                return WorkingSetRefresh.Skipped
            }
            store.touchFetched(transport, nowMillis)
            _state.update { it.copy(transport = transport, fetchedAtMillis = nowMillis) }
            journal.unchanged(transport)
            return WorkingSetRefresh.Unchanged(transport)
        }
    }

    private suspend fun recordRefreshOutcome(outcome: WorkingSetRefresh) {
        refreshGate.withLock {
            // Every outcome other than Failed resets the streak, including Skipped from shedding
            // or a superseded walk.
            when (outcome) {
                is WorkingSetRefresh.Failed -> {
                    consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(MAX_BACKOFF_STEPS)
                    // Doubles from the base per consecutive failure: with a 1-minute base and the
                    // count capped at 5, the waits run 1, 2, 4, 8, 16 minutes and then stay at 16.
                    backoffUntil = TimeSource.Monotonic.markNow() + REFRESH_BACKOFF_BASE * (1 shl (consecutiveFailures - 1))
                }
                else -> {
                    consecutiveFailures = 0
                    backoffUntil = null
                }
            }
        }
    }

    private fun isBackedOff(): Boolean =
        backoffUntil?.let { !it.hasPassedNow() } ?: false

    private suspend fun deferForShedding(retryAfter: Duration) {
        refreshGate.withLock {
            shedUntil = TimeSource.Monotonic.markNow() + retryAfter
        }
    }

    private fun isShedding(): Boolean =
        shedUntil?.let { !it.hasPassedNow() } ?: false

    // Clears the failure backoff so the post-connect refresh is not throttled by earlier
    // failures; shedding and staleness still gate it in refresh.
    private suspend fun clearRefreshBackoff() {
        refreshGate.withLock {
            consecutiveFailures = 0
            backoffUntil = null
        }
    }

    private fun isRefreshNeeded(nowMillis: Long): Boolean {
        val current = _state.value
        val document = current.document
        if (document == null || document.isEmpty()) return true

        val fetchedAt = current.fetchedAtMillis
        // A zero or negative stamp means never fetched. A stamp later than now means the wall
        // clock moved back. Both count as stale, as does any age of 30 days or more.
        if (fetchedAt <= 0L || nowMillis < fetchedAt || nowMillis - fetchedAt >= MAX_CACHE_AGE_MILLIS) return true

        val ticket = current.ticket ?: return true
        val expiresAt = ticket.expiresAtEpochSeconds
        // Expiry is in epoch seconds and is scaled to millis. A refresh is due once expiry is 48
        // hours away or less. A non-positive expiry always asks for a refresh.
        return if (expiresAt > 0) {
            (expiresAt * MILLIS_PER_SECOND) - nowMillis <= TICKET_REFRESH_LEAD_MILLIS
        } else {
            true
        }
    }

    private suspend fun ensureToken() {
        mutex.withLock {
            // A stored token means no request. A failed or blank issuance is swallowed, and the
            // walk goes on with only the authenticated channel.
            if (store.readToken() != null) return
            runCatching {
                val response = api.issueToken()
                if (!response.status.isSuccess()) {
                    throw ErrorMapper.fromApiResponse(
                        response.status.value,
                        response.bodyAsText(),
                        response.headers["Retry-After"],
                    )
                }
                val token = response.body<WorkingSetTokenResponse>().data?.token
                // A blank token is neither saved nor reported, so hasToken keeps its prior value.
                if (!token.isNullOrBlank()) {
                    store.saveToken(token)
                    _state.update { it.copy(hasToken = true) }
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
            }
        }
    }

    private suspend fun channelOrder(): List<ChannelAttempt> {
        val channels = mutableListOf<ChannelAttempt>()
        // The label is fixed when the list is built, from tunnel and rewriter state at that
        // moment. The authenticated channel is always tried first.
        channels += ChannelAttempt(authenticatedChannelLabel()) { fetchChannel { api.fetchAuthenticated() } }
        // The token channel exists only when a token is stored.
        store.readToken()?.let { token ->
            channels += ChannelAttempt(WorkingSetChannel.TOKEN_API) { fetchChannel { api.fetchByToken(token) } }
        }

        return channels
    }

    /**
     * Which authenticated channel the current client would take, resolved synchronously from
     * tunnel state and the rewriter's cached decision.
     */
    private fun authenticatedChannelLabel(): WorkingSetChannel = when {
        isTunnelUp() -> WorkingSetChannel.TUNNELED_API
        endpointRewriter.cachedNow() is EndpointTarget.Proxy -> WorkingSetChannel.MIRROR_API
        else -> WorkingSetChannel.DIRECT_API
    }

    /** One network attempt, every way it can fail reported as the outcome it is. */
    private suspend fun fetchChannel(call: suspend () -> HttpResponse): ChannelOutcome = runCatching {
        val response = call()
        when {
            // Checked before isSuccess, since 429 is also a non-success status.
            response.status == HttpStatusCode.TooManyRequests ->
                ChannelOutcome.Shedding(retryAfterFor(response))
            !response.status.isSuccess() -> ChannelOutcome.NoAnswer
            else -> {
                val body = response.bodyAsText()
                // Only an envelope with a non-blank payload counts as served.
                val envelope = networkJson.decodeFromString<WorkingSetEnvelopeResponse>(body)
                    .data
                    ?.takeIf { it.payload.isNotBlank() }
                if (envelope != null) ChannelOutcome.Served(envelope) else ChannelOutcome.NoAnswer
            }
        }
    }.recover { error ->
        if (error is CancellationException) throw error
        ChannelOutcome.NoAnswer
    }.getOrThrow()

    private fun retryAfterFor(response: HttpResponse): Duration {
        val seconds = response.retryAfterSeconds() ?: return SHED_BACKOFF_DEFAULT
        // A Retry-After of 5 gives 30s, 3600 gives 15 minutes, and a missing header gives 1
        // minute.
        return seconds.seconds.coerceIn(SHED_BACKOFF_MIN, SHED_BACKOFF_MAX)
    }

    private fun decodeDocument(payload: String): WorkingSetDocument? {
        // Invalid base64url or invalid JSON both yield null, which the walk treats as undecodable.
        val bytes = decodeBase64UrlOrNull(payload) ?: return null
        val documentJson = bytes.decodeToString()
        return runCatching { networkJson.decodeFromString<WorkingSetDocument>(documentJson) }.getOrNull()
    }

    /**
     * Adopts a decoded document unless a clear() superseded the walk or the held document was
     * issued later. The return value names what happened.
     */
    private suspend fun adopt(
        payload: String,
        document: WorkingSetDocument,
        transport: WorkingSetChannel,
        nowMillis: Long,
        generation: Long,
    ): Adoption {
        return mutex.withLock {
            // A response settling after clear() must not reanimate signed-out state.
            if (documentGeneration != generation) return Adoption.Superseded

            val current = _state.value.document
            // Only a strictly older issuedAt is rejected, so a document with an equal issuedAt
            // replaces the held one.
            if (current != null && document.issuedAt < current.issuedAt) return Adoption.NotNewer(current)

            val provenance = provenanceAfter(transport)
            // The store is written before the state flow, inside the same lock, so readers of
            // state never see a document that has not been persisted.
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
            Adoption.Adopted(provenance)
        }
    }

    /**
     * The provenance a document carries into the cache. A [WorkingSetChannel.TOKEN_API]
     * document inherits the stored provenance (TOKEN_API when none is stored); every other
     * channel is its own provenance.
     */
    private suspend fun provenanceAfter(transport: WorkingSetChannel): WorkingSetChannel {
        // A TOKEN_API fetch keeps the provenance of the document it refreshes.
        if (transport != WorkingSetChannel.TOKEN_API) return transport
        return store.readProvenance() ?: WorkingSetChannel.TOKEN_API
    }

    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    private sealed interface ChannelOutcome {
        /** An envelope with a non-blank payload; whether the payload decodes is checked by the walk. */
        data class Served(val envelope: WorkingSetEnvelope) : ChannelOutcome
        data object NoAnswer : ChannelOutcome
        data class Shedding(val retryAfter: Duration) : ChannelOutcome
    }

    private sealed interface Adoption {
        data class Adopted(val provenance: WorkingSetChannel) : Adoption
        /** Decoded fine but issued before the held document: discarded. */
        data class NotNewer(val held: WorkingSetDocument) : Adoption
        /** A clear() landed during the fetch; the document is dropped. */
        data object Superseded : Adoption
    }

    private class ChannelAttempt(
        val channel: WorkingSetChannel,
        val fetch: suspend () -> ChannelOutcome,
    )

    companion object {
        private const val MILLIS_PER_SECOND = 1_000L
        private const val TICKET_REFRESH_LEAD_MILLIS = 48L * 60 * 60 * 1_000
        private const val MAX_CACHE_AGE_MILLIS = 30L * 24 * 60 * 60 * 1_000

        // Refresh backoff after failures (background auto-refresh only — forced refreshes
        // bypass). The base doubles per consecutive failure, counting at most
        // MAX_BACKOFF_STEPS failures.
        private val REFRESH_BACKOFF_BASE = 1.minutes
        private const val MAX_BACKOFF_STEPS = 5

        // Shed backoff when the worker sends no Retry-After; a sent Retry-After is clamped
        // to SHED_BACKOFF_MIN..SHED_BACKOFF_MAX.
        private val SHED_BACKOFF_DEFAULT = 1.minutes
        private val SHED_BACKOFF_MIN = 30.seconds
        private val SHED_BACKOFF_MAX = 15.minutes

        // The fastest repeat of the forced heal fetch for still-pending moves.
        private val MOVED_NODE_HEAL_INTERVAL = 30.minutes

        // Capacity of the healed-move memory; an evicted pending move just heals once more.
        private const val MAX_SETTLED_MOVES = 64
    }
}
