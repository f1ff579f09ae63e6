/*
 * Picks a send rule for each transaction report: a remembered confirmation allows any sending,
 * otherwise the transaction's source decides.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.googleplay.PlayAttempts
import com.brivofen.data.billing.googleplay.PlaySession
import com.brivofen.data.billing.googleplay.StoreAttempt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds

internal val TransactionSource.repeatsByItself: Boolean
    get() = this == TransactionSource.UNFINISHED || this == TransactionSource.RESEND

/**
 * A remembered confirmation decides first; otherwise a transaction the system
 * repeats on its own is sent when due, and any other only from storage.
 */
internal fun reportRule(
    source: TransactionSource,
    remembered: RememberedTransaction?,
): SendRule = when {
    // The confirmation check comes first, so even an unfinished or resent transaction gets ANY
    // once confirmed.
    remembered == RememberedTransaction.CONFIRMED -> SendRule.ANY
    source.repeatsByItself -> SendRule.DUE
    else -> SendRule.STORED
}

/*
 * Records each App Store transaction in a queue, then reports it to the service through the
 * submitter. The route depends on whether a purchase attempt is open and where the transaction
 * came from. handle is the entry point, flush sends queued receipts, and scheduleFlush keeps one
 * timer in flushTimer that calls flush when the next receipt is due. Every report path re-arms
 * that timer and passes its outcome to concludeOutOfFlow or attempts.conclude. Reports and timers
 * run on the session scope, and only while the session is eligible.
 */
/**
 * Records App Store transactions and reports them to the service, sending queued ones again
 * on a timer until they are answered.
 */
class AppStorePurchaseFlow internal constructor(
    private val submitter: AppStoreSubmitter,
    private val queue: AppStoreTransactionQueue,
    private val session: PlaySession,
    private val attempts: PlayAttempts<TransactionAnswer>,
    private val billing: BillingRepository,
    private val auth: AuthRepository,
) {
    /**
     * Holds the single pending timer job. scheduleFlush swaps in a new job and cancels the one it
     * replaces.
     */
    private val flushTimer = AtomicReference<Job?>(null)

    /**
     * Persists the transaction without cancellation, then, while the session is eligible,
     * reports it on [PlaySession.scope] and waits for that report to finish.
     */
    suspend fun handle(
        transaction: AppStoreTransaction,
        attempt: StoreAttempt?,
        source: TransactionSource,
    ): TransactionAnswer? {
        // Only auto-renewable transactions that carry both an id and a signed payload are
        // reported.
        if (!transaction.autoRenewable || transaction.transactionId.isBlank() || transaction.signedTransaction.isBlank()) {
            // Nothing to report: fail the open attempt, if any, and give no answer.
            if (attempt != null) attempts.fail(attempt, AppError.Billing.AppStoreError)
            return null
        }
        // Running remember under NonCancellable stores the transaction even if the caller is
        // cancelled, so a later flush can still send it. The returned kind decides below whether
        // the receipt waits for the timer.
        val kind = withContext(NonCancellable) {
            queue.remember(transaction, appStoreNowEpochSeconds())
        }
        attempt?.let { billing.publishStorePhase(it.epoch, PurchaseState.Polling) }
        var result: TransactionAnswer? = null
        // When the session is not eligible, the transaction stays remembered and null is returned.
        if (session.eligible()) {
            when {
                // The branch order matters: an open attempt wins over the RESTORE source, and a
                // self-repeating receipt still in backoff only re-arms the timer and returns null.
                waitsForItsTurn(attempt, source, kind) -> scheduleFlush()
                // Launching on session.scope and joining ties the report to the session's lifetime
                // rather than the caller's; result is read only after join.
                attempt != null -> session.scope.launch {
                    result = concludeSheet(transaction, source, attempt)
                }.join()
                source == TransactionSource.RESTORE -> session.scope.launch {
                    result = restore(transaction)
                }.join()
                else -> session.scope.launch {
                    result = report(transaction, source, kind)
                }.join()
            }
        }
        return result
    }

    /**
     * Sends the receipts still owed to the service. Returns true when at least one of them came
     * back entitled.
     *
     * [ignoreBackoff] sends every stored receipt instead of only those that are due.
     */
    suspend fun flush(ignoreBackoff: Boolean): Boolean {
        if (!session.eligible()) return false
        val rule = if (ignoreBackoff) SendRule.STORED else SendRule.DUE
        var anyEntitled = false
        // A receipt for which submit returns null is skipped without being concluded.
        queue.due(appStoreNowEpochSeconds(), ignoreBackoff).forEach { pending ->
            val submitted = submitter.submit(
                pending.transactionId, pending.signedTransaction,
                null, TransactionSource.RESEND, rule,
            )
            if (submitted != null) {
                if (submitted.entitled) anyEntitled = true
                concludeOutOfFlow(pending.transactionId, submitted)
            }
        }
        // Re-arms the timer after the pass so it follows what the queue now holds.
        scheduleFlush()
        return anyEntitled
    }

    /**
     * Arms a timer that flushes when the next queued receipt is due, replacing any earlier timer.
     */
    fun scheduleFlush() {
        if (!session.eligible()) return
        val next = session.scope.launch(start = CoroutineStart.LAZY) {
            // With no receipt queued, the timer ends without flushing. For example, a wait of 700
            // exceeds 600, so no flush runs, while a wait of 0 is raised to a 1-second delay.
            val wait = queue.secondsUntilNextDue(appStoreNowEpochSeconds()) ?: return@launch
            if (wait > IN_PROCESS_RETRY_MAX_SECONDS) return@launch
            delay(wait.coerceAtLeast(MIN_TIMER_SECONDS).seconds)
            // Clears the reference only if it still points to this job, so the scheduleFlush that
            // flush calls at its end does not cancel the flush that is running.
            flushTimer.compareAndSet(currentCoroutineContext()[Job], null)
            flush(false)
        }
        // The lazy job is published before it starts, so it is already in flushTimer when it
        // checks for itself, and any earlier timer is cancelled.
        flushTimer.getAndSet(next)?.cancel()
        next.start()
    }

    /**
     * A receipt the store delivers again by itself that is still in its backoff waits for the
     * flush timer instead of being reported now.
     */
    private fun waitsForItsTurn(
        attempt: StoreAttempt?,
        source: TransactionSource,
        remembered: RememberedTransaction,
    ) = attempt == null &&
        source.repeatsByItself &&
        remembered == RememberedTransaction.WAITING

    // Reports a purchase made through a sheet and concludes its attempt while that is still current.
    private suspend fun concludeSheet(
        t: AppStoreTransaction,
        source: TransactionSource,
        attempt: StoreAttempt,
    ): TransactionAnswer {
        // Watch for the verdict before uploading.
        attempts.watch(attempt, t.transactionId, billing.currentAccountEpoch())
        val submission = submitter.submitAwaitingAnswer(t, source)
        scheduleFlush() // Re-arm the timer for whatever is still queued.
        val ours = submission.own
        when {
            // A stale attempt is not concluded; in that case only the submission's own result, if
            // any, is handled out of flow.
            billing.isStoreAttemptCurrent(attempt.epoch) ->
                attempts.conclude(attempt, submission.answer)
            ours != null -> concludeOutOfFlow(t.transactionId, ours)
        }
        return submission.answer
    }

    // Reports a transaction that arrived without an open purchase attempt.
    private suspend fun report(
        t: AppStoreTransaction,
        source: TransactionSource,
        remembered: RememberedTransaction,
    ): TransactionAnswer? {
        // A null from submit returns null without re-arming the timer or concluding anything.
        val submitted = submitter.submit(
            t.transactionId, t.signedTransaction, t, source,
            reportRule(source, remembered),
        ) ?: return null
        scheduleFlush() // Re-arm the timer for whatever is still queued.
        concludeOutOfFlow(t.transactionId, submitted)
        return submitted.answer
    }

    // Reports a restored transaction and waits for the service's answer.
    private suspend fun restore(t: AppStoreTransaction): TransactionAnswer {
        val submission = submitter.submitAwaitingAnswer(t, TransactionSource.RESTORE)
        scheduleFlush() // Re-arm the timer for whatever is still queued.
        submission.own?.let { concludeOutOfFlow(t.transactionId, it) }
        return submission.answer
    }

    /**
     * Passes the verdict to attempts first, for any answer; only an Accepted answer goes on to
     * update billing state.
     */
    private suspend fun concludeOutOfFlow(
        transactionId: String,
        submitted: TransactionSubmitted,
    ) {
        attempts.onVerdict(transactionId, submitted.answer, submitted.accountEpoch)
        if (submitted.answer !is TransactionAnswer.Accepted) return
        // Only a newly confirmed payment idles and then activates the store epoch.
        val storeEpoch = if (submitted.newlyConfirmed) billing.idleStoreEpoch(submitted.accountEpoch) else null
        // If the payment is not newly confirmed, storeEpoch is null and announced is false, so the
        // method rereads; a false from activateStore leads to a reread too.
        val announced = storeEpoch?.let { billing.activateStore(it) } ?: false
        // Otherwise read subscription and profile again.
        if (!announced) reread()
    }

    /**
     * Both reads are launched concurrently on the session scope and are not awaited.
     */
    private fun reread() {
        val scope = session.scope
        scope.launch { billing.getSubscription() }
        scope.launch { auth.getUserProfile() }
    }

    /**
     * Limits that shape the delay chosen in scheduleFlush.
     */
    private companion object {
        /**
         * Longest wait, in seconds, for which an in-process flush timer is armed.
         */
        const val IN_PROCESS_RETRY_MAX_SECONDS = 600L

        /**
         * Shortest timer delay in seconds, so a receipt already due does not arm a zero-length timer.
         */
        const val MIN_TIMER_SECONDS = 1L
    }
}
