/*
 * Tracks Google Play purchase tokens that still await confirmation, in a TokenBook of pending and
 * confirmed tokens that is read from the store on first use. remember adds a token, and due and
 * secondsUntilNextDue choose which pending tokens to check next. claim reserves a token for one
 * network call, and callers that arrive during that call get the same Deferred. finish releases
 * the reservation, and settle folds the answer into the book. pending publishes the token set
 * after every commit.
 */
package com.brivofen.data.billing.googleplay

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// All methods serialize on an internal Mutex; `finish` completes the waiting Deferred after releasing it.
internal class PlayTokenQueue(
    private val store: PlayPurchaseTokenStore,
    private val ioDispatcher: CoroutineDispatcher
) {
    private val mutex = Mutex()
    /**
     * Replaced whole by commit, which compares the old and new books by equality to decide whether
     * to write.
     */
    private var book = TokenBook()
    private var loaded = false
    private val _pending = MutableStateFlow<Set<String>>(emptySet())
    val pending: StateFlow<Set<String>> = _pending.asStateFlow()
    // In-memory only: tokens that currently have a network call outstanding, completed by `finish`.
    private val onTheNetwork = mutableMapOf<String, CompletableDeferred<PurchaseAnswer?>>()

    suspend fun load(now: Long) = mutex.withLock { ensureLoaded(now) }

    suspend fun remember(token: String, now: Long): RememberedToken = mutex.withLock {
        ensureLoaded(now)
        val entry = book.pending.find { it.token == token }
        if (entry != null) {
            // A token already pending is DUE only when waitSeconds is exactly zero, otherwise
            // WAITING; nothing is written.
            return@withLock if (entry.waitSeconds(now) == 0L) RememberedToken.DUE else RememberedToken.WAITING
        }
        // Checked after pending, so a token found in both reports its pending state.
        if (book.confirmed.contains(token)) return@withLock RememberedToken.CONFIRMED
        commit(book.remembering(token, now))
        RememberedToken.NEW
    }

    suspend fun claim(token: String, now: Long, rule: ClaimRule, held: StateFlow<Set<String>>): TokenClaim = mutex.withLock {
        ensureLoaded(now)
        val busy = onTheNetwork[token]
        // Busy hands back the outstanding Deferred so the caller awaits the first call's answer
        // rather than starting another.
        if (busy != null) return@withLock TokenClaim.Busy(busy)
        if (token in held.value || !book.allows(token, rule, now)) return@withLock TokenClaim.Skipped
        val deferred = CompletableDeferred<PurchaseAnswer?>()
        // After Started the caller must call finish; until then claim returns Busy and both due
        // and secondsUntilNextDue leave the token out.
        onTheNetwork[token] = deferred
        TokenClaim.Started
    }

    suspend fun finish(token: String, answer: PurchaseAnswer?) {
        // Finishing a token with no outstanding call does nothing, because remove returns null.
        mutex.withLock { onTheNetwork.remove(token) }?.complete(answer)
    }

    suspend fun settle(token: String, answer: PurchaseAnswer, now: Long): TokenSettlement = mutex.withLock {
        ensureLoaded(now)
        // Computed before commit against the old confirmed set, so it is true only on the first
        // entitled acceptance.
        val newlyConfirmed = answer is PurchaseAnswer.Accepted && answer.view.entitled &&
            !book.confirmed.contains(token)
        commit(book.settled(token, answer, now))
        // Read from the settled book; attempts is 0 when the token is no longer pending.
        TokenSettlement(newlyConfirmed, attempts = book.pending.find { it.token == token }?.attempts ?: 0)
    }

    // Due = not excluded, no call currently outstanding, and outside its backoff window unless
    // `ignoreBackoff` is set.
    suspend fun due(now: Long, ignoreBackoff: Boolean, excluding: Set<String>): List<String> = mutex.withLock {
        ensureLoaded(now)
        val skipped = excluding + onTheNetwork.keys
        book.pending
            .filter { it.token !in skipped && (ignoreBackoff || it.waitSeconds(now) == 0L) }
            .map { it.token }
    }

    // null when no pending token is left outside the excluded and outstanding ones.
    suspend fun secondsUntilNextDue(now: Long, excluding: Set<String>): Long? = mutex.withLock {
        ensureLoaded(now)
        val skipped = excluding + onTheNetwork.keys
        book.pending
            .filter { it.token !in skipped }
            .minOfOrNull { it.waitSeconds(now) }
    }

    private suspend fun ensureLoaded(now: Long) {
        if (loaded) return
        val loadedFromStore = onIo(ioDispatcher) {
            TokenBook(pending = store.readPending(), confirmed = store.readConfirmed())
        } ?: TokenBook()
        loaded = true
        book = loadedFromStore
        // Writes only if pruning changed the freshly loaded book.
        commit(book.pruned(now))
    }

    // Publishes the pending tokens, then persists the book when it changed.
    private suspend fun commit(next: TokenBook) {
        val changed = next != book
        book = next
        _pending.value = next.pending.mapTo(mutableSetOf()) { it.token }
        if (changed) onIo(ioDispatcher) {
            store.writePending(next.pending)
            store.writeConfirmed(next.confirmed)
        }
    }
}
