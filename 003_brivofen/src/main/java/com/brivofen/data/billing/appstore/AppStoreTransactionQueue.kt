/*
 * Keeps a TransactionBook in memory and mirrors it to AppStoreTransactionStore, loading and
 * pruning it on first use. Every public method runs under one mutex, so reads of the book, commits
 * and the onTheNetwork map never interleave. Callers remember a transaction, claim it before
 * sending, call finish to wake any concurrent waiters, and settle to record the answer. due and
 * secondsUntilNextDue leave out claimed ids, and pending republishes the set of pending ids on
 * each commit.
 */
package com.brivofen.data.billing.appstore

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns the durable App Store transaction book and serializes network sends per transaction. */
internal class AppStoreTransactionQueue(
    private val store: AppStoreTransactionStore,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val mutex = Mutex()
    private var book = TransactionBook()
    private var loaded = false
    private val _pending = MutableStateFlow<Set<String>>(emptySet())
    val pending: StateFlow<Set<String>> = _pending.asStateFlow()
    /**
     * Holds one deferred per claimed id; later claimers get it as Busy, and only finish removes
     * and completes it.
     */
    private val onTheNetwork = mutableMapOf<String, CompletableDeferred<TransactionAnswer?>>()

    suspend fun load(now: Long) = mutex.withLock {
        ensureLoaded(now)
    }

    suspend fun remember(transaction: AppStoreTransaction, now: Long): RememberedTransaction =
        mutex.withLock {
            ensureLoaded(now)
            val id = transaction.transactionId
            val existing = book.pending.find { it.transactionId == id }
            if (existing != null) {
                // A known id arriving with a different signed payload has just that field
                // replaced, so its attempts and timing carry over.
                if (existing.signedTransaction != transaction.signedTransaction) {
                    val filed = book
                    val replaced = filed.pending.map {
                        if (it.transactionId != id) {
                            it
                        } else {
                            it.copy(signedTransaction = transaction.signedTransaction)
                        }
                    }
                    commit(filed.copy(pending = replaced))
                }
                if (existing.waitSeconds(now) == 0L) RememberedTransaction.DUE else RememberedTransaction.WAITING
            } else if (book.confirmed.contains(id)) {
                RememberedTransaction.CONFIRMED
            } else {
                commit(book.remembering(id, transaction.signedTransaction, now))
                RememberedTransaction.NEW
            }
        }

    suspend fun claim(
        transactionId: String,
        now: Long,
        rule: SendRule,
    ): TransactionClaim = mutex.withLock {
        ensureLoaded(now)
        // While a send is in flight, a repeated claim shares its outcome instead of starting a
        // duplicate send; until finish runs, the id also stays out of due.
        onTheNetwork[transactionId]?.let { return@withLock TransactionClaim.Busy(it) }
        if (!book.allows(transactionId, rule, now)) return@withLock TransactionClaim.Skipped
        onTheNetwork[transactionId] = CompletableDeferred()
        TransactionClaim.Started
    }

    suspend fun finish(transactionId: String, answer: TransactionAnswer?) {
        // The deferred is removed under the lock but completed after releasing it, so resumed
        // waiters can take the mutex themselves.
        val waiter = mutex.withLock { onTheNetwork.remove(transactionId) }
        waiter?.complete(answer)
    }

    suspend fun settle(
        transactionId: String,
        answer: TransactionAnswer,
        now: Long,
    ): TransactionSettlement = mutex.withLock {
        ensureLoaded(now)
        // Evaluated against the confirmed set before settling, so it is true only for the first
        // entitled acceptance of this id.
        val newlyEntitled = answer is TransactionAnswer.Accepted &&
            answer.view.entitled &&
            transactionId !in book.confirmed
        val settled = book.settled(transactionId, answer, now)
        commit(settled)
        // Reads the already committed book, so this is the updated count, or 0 once the entry has
        // left pending.
        val attempts = book.pending.find { it.transactionId == transactionId }?.attempts ?: 0
        TransactionSettlement(newlyEntitled, attempts)
    }

    suspend fun due(now: Long, ignoreBackoff: Boolean): List<QueuedTransaction> = mutex.withLock {
        ensureLoaded(now)
        book.pending
            .filter {
                // ignoreBackoff bypasses waiting but never includes an id that is being sent.
                it.transactionId !in onTheNetwork &&
                    (ignoreBackoff || it.waitSeconds(now) == 0L)
            }
            .map { QueuedTransaction(it.transactionId, it.signedTransaction) }
    }

    suspend fun secondsUntilNextDue(now: Long): Long? = mutex.withLock {
        ensureLoaded(now)
        book.pending
            .filter { it.transactionId !in onTheNetwork }
            .minOfOrNull { it.waitSeconds(now) }
    }

    private suspend fun ensureLoaded(now: Long) {
        if (loaded) return
        // A null read result starts from an empty book.
        val stored = onIo(ioDispatcher) {
            TransactionBook(
                pending = store.readPending(),
                confirmed = store.readConfirmed(),
            )
        } ?: TransactionBook()
        // Set before commit, so the nested commit cannot re-enter loading.
        loaded = true
        book = stored
        // Pruning writes to storage only if it actually dropped something, because commit compares
        // against the stored book.
        commit(book.pruned(now))
    }

    private suspend fun commit(next: TransactionBook) {
        val changed = next != book
        book = next
        _pending.value = next.pending.mapTo(mutableSetOf()) { it.transactionId }
        // Only touch storage when the book actually changed.
        if (changed) {
            onIo(ioDispatcher) {
                store.writePending(next.pending)
                store.writeConfirmed(next.confirmed)
            }
        }
    }
}

/*
 * Schedules retries for stored App Store transactions and runs store work on a given dispatcher.
 * backedOff counts a failed attempt and sets the next due time; waitSeconds later turns that time
 * into a remaining pause, checked against the same 6 h cap. onIo turns store errors into null but
 * lets cancellation through.
 */
private const val MAX_PENDING_TRANSACTIONS = 10

private const val MAX_CONFIRMED_TRANSACTIONS = 20

/**
 * Thirty days, or 2,592,000 seconds.
 */
private const val PENDING_MAX_AGE_SECONDS = 30L * 24 * 3600

// Retry scheduling: the first retry waits 30 s, each further attempt multiplies the
// wait by four, and the wait is capped at 6 h. The server's Retry-After acts as a floor.
private const val BACKOFF_BASE_SECONDS = 30L

// Two bits per attempt: the wait multiplies by four per rung (30 s, 2 m, 8 m, 32 m, ...).
private const val BACKOFF_GROWTH_SHIFT = 2
/**
 * Exponent 5 gives 30 shl 10 = 30,720 s, which is above the 6 h cap, so the ladder ends at 7,680 s
 * and then 21,600 s.
 */
private const val MAX_BACKOFF_EXPONENT = 5
private const val MAX_BACKOFF_SECONDS = 6L * 3600

/**
 * The seconds that must still pass before this entry is due, or zero. A deadline in
 * the past, or further out than the longest backoff, counts as due right away, so a
 * garbled deadline never stalls the queue.
 */
internal fun StoredAppStoreTransaction.waitSeconds(now: Long): Long {
    val wait = nextAttemptEpochSeconds - now
    // With now at 1000 and a deadline of 1090 the wait is 90; a deadline of 900 gives 0.
    return if (wait in 1..MAX_BACKOFF_SECONDS) wait else 0
}

/**
 * The store entry after a transient failure: one more attempt on the books and
 * the next one scheduled by the backoff. The server's Retry-After can raise that
 * pause but never shorten it.
 */
internal fun StoredAppStoreTransaction.backedOff(answer: TransactionAnswer, now: Long): StoredAppStoreTransaction {
    val made = attempts + 1
    // The first failure has attempts 0, so the exponent is 0 and the pause is 30 s.
    val exponent = (made - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
    val backoff = (BACKOFF_BASE_SECONDS shl (BACKOFF_GROWTH_SHIFT * exponent)).coerceAtMost(MAX_BACKOFF_SECONDS)
    // A missing or negative Retry-After counts as zero.
    val asked = answer.retryAfterSeconds?.coerceIn(0L, MAX_BACKOFF_SECONDS) ?: 0L
    return copy(attempts = made, nextAttemptEpochSeconds = now + maxOf(backoff, asked))
}

/**
 * Runs [block] on [dispatcher]. A failure is logged and turns into null;
 * cancellation is passed on to the caller.
 */
internal suspend fun <T : Any> onIo(dispatcher: CoroutineDispatcher, block: () -> T): T? = try {
    withContext(dispatcher) { block() }
} catch (cancellation: CancellationException) {
    // Rethrown so the Throwable branch below does not swallow cancellation.
    throw cancellation
} catch (error: Throwable) {
    warnAppStore("the transaction store failed", error)
    null
}
