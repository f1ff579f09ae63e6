package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Play token hand-off as an orchestrator. [handleToken] takes a token the store
 * handed us, [flush] resends what the queue holds as due, and [scheduleFlush] arms the
 * in-process timer for the next due entry.
 *
 * What it never does is speak HTTP or know the wire: the submission is [PlaySubmitter],
 * the queue is [PlayTokenQueue], the attempt bookkeeping is [PlayAttempts], and this
 * class sequences them and schedules.
 *
 * Everything runs on [PlaySession.scope].
 */
internal class PlayPurchaseFlow(
    private val submitter: PlaySubmitter,
    private val queue: PlayTokenQueue,
    private val session: PlaySession,
    private val attempts: PlayAttempts<PurchaseAnswer>,
    private val billing: BillingRepository,
    private val auth: AuthRepository,
) {
    /** The armed in-process resend-due timer (replaced on re-schedule). */
    private val flushTimer = AtomicReference<Job?>(null)

    /**
     * A token the store handed us: remember it, surface the store phase for a running
     * attempt, then conclude the sheet or report the token and wait for that to finish.
     * A token that waits for its turn only arms the resend timer. A blank token fails
     * the attempt and stops.
     */
    suspend fun handleToken(
        token: String,
        attempt: StoreAttempt?,
        source: TokenSource,
    ) {
        // A blank token is never remembered, so it never reaches the resend queue.
        if (token.isBlank()) {
            attempt?.let { attempts.fail(it, AppError.Billing.StoreError) }
            return
        }
        // Remembering the token must complete even if the caller is cancelled.
        val remembered = withContext(NonCancellable) { queue.remember(token, nowEpochSeconds()) }
        // Surface the store's «в обработке» phase for the running attempt.
        attempt?.let { billing.publishStorePhase(it.epoch, PurchaseState.Polling) }
        // When the session is not eligible, the token stays remembered in the queue and nothing is
        // submitted now.
        if (!session.eligible()) return
        if (waitsForItsTurn(token, attempt, source, remembered)) {
            scheduleFlush()
            return
        }
        if (attempt != null) {
            // The work runs in the session scope, so cancelling the caller cancels only the join
            // below; the submission and conclusion go on.
            val finish =
                session.scope.launch {
                    concludeSheet(token, source, attempt)
                }
            finish.join()
        } else {
            session.scope.launch { report(token, source, remembered) }.join()
        }
    }

    /**
     * The resend sweep: submits every due queue entry (every stored one when
     * [ignoreBackoff]), concludes each answer out of flow, re-arms the timer, and
     * reports whether any answer was entitled.
     */
    suspend fun flush(ignoreBackoff: Boolean): Boolean {
        if (!session.eligible()) return false
        val rule = if (ignoreBackoff) ClaimRule.STORED else ClaimRule.DUE
        val due = queue.due(nowEpochSeconds(), ignoreBackoff, session.held.value)
        var covered = false
        for (token in due) {
            // A null submission is skipped without a conclusion, and the rest of the sweep still
            // runs.
            val submitted = submitter.submit(token, TokenSource.RESEND, rule) ?: continue
            // Every due token is still submitted; the result is true once any answer is entitled.
            covered = covered || submitted.entitled
            concludeOutOfFlow(token, submitted)
        }
        scheduleFlush()
        return covered
    }

    /**
     * The resend tick's arming: waits for the next due entry and flushes. A wait longer
     * than [IN_PROCESS_RETRY_MAX_SECONDS] is not timed in-process.
     */
    fun scheduleFlush() {
        if (!session.eligible()) return
        // The job is created unstarted and swapped in before it starts, so the replaced
        // timer is cancelled before the new one runs.
        val timer =
            session.scope.launch(start = CoroutineStart.LAZY) {
                val wait = queue.secondsUntilNextDue(nowEpochSeconds(), session.held.value)
                // A null wait means nothing is due to be timed. For example, a wait of 900 seconds
                // arms no delay.
                if (wait == null || wait > IN_PROCESS_RETRY_MAX_SECONDS) return@launch
                // A wait of zero or less still delays one second, so an overdue entry flushes
                // after 1s rather than in a tight loop.
                delay(wait.coerceAtLeast(MIN_TIMER_SECONDS).toDuration(DurationUnit.SECONDS))
                // Clears the slot only if it still holds this job. The re-arm at the end of flush
                // then finds it empty and does not cancel the coroutine running that flush. A
                // newer timer already swapped in is kept.
                flushTimer.compareAndSet(currentCoroutineContext()[Job], null)
                flush(false)
            }
        // Swapping before starting means at most one started timer is left live in the slot.
        flushTimer.getAndSet(timer)?.cancel()
        timer.start()
    }

    /**
     * Whether a token outside any attempt, on a trigger that repeats by itself, should be
     * left to the resend timer: it is already waiting in the queue or currently held.
     */
    private fun waitsForItsTurn(
        token: String,
        attempt: StoreAttempt?,
        source: TokenSource,
        remembered: RememberedToken,
    ): Boolean =
        attempt == null &&
            source.repeatsByItself &&
            (remembered == RememberedToken.WAITING || token in session.held.value)

    /**
     * Submits a sheet's token and concludes the attempt; when the attempt is no longer
     * current, its own answer is concluded out of flow instead.
     */
    private suspend fun concludeSheet(
        token: String,
        source: TokenSource,
        attempt: StoreAttempt,
    ) {
        attempts.watch(attempt, token, billing.currentAccountEpoch())
        val submission = submitter.submitForSheet(token, source)
        // Re-armed whatever the answer, since this submission may have changed what is due.
        scheduleFlush()
        val own = submission.own
        // A superseded attempt is not concluded; only the submission's own answer, if any, is
        // concluded out of flow.
        if (!billing.isStoreAttemptCurrent(attempt.epoch)) {
            if (own != null) concludeOutOfFlow(token, own)
            return
        }
        attempts.conclude(attempt, submission.answer)
    }

    /** Submits a token outside any attempt and concludes its answer out of flow. */
    private suspend fun report(
        token: String,
        source: TokenSource,
        remembered: RememberedToken,
    ) {
        val submitted = submitter.submit(token, source, reportRule(source, remembered)) ?: return
        scheduleFlush()
        concludeOutOfFlow(token, submitted)
    }

    /**
     * Out-of-flow conclusion of a token that is in no sheet's hand. The verdict is
     * passed on; only an accepted, newly confirmed grant activates the store, in the
     * idle store epoch of the submission's account. When nothing was activated, the
     * authoritative re-read follows.
     */
    private suspend fun concludeOutOfFlow(
        token: String,
        submitted: Submitted,
    ) {
        attempts.onVerdict(token, submitted.answer, submitted.accountEpoch)
        // Any answer other than Accepted ends here, with no activation and no re-read.
        if (submitted.answer !is PurchaseAnswer.Accepted) return
        val storeEpoch =
            if (submitted.newlyConfirmed) {
                billing.idleStoreEpoch(submitted.accountEpoch)
            } else {
                null
            }
        // activateStore is only called with a non-null epoch. A grant not newly confirmed, or one
        // with no idle epoch, goes to the re-read.
        val announced = storeEpoch != null && billing.activateStore(storeEpoch)
        if (!announced) reread()
    }

    /** The authoritative re-read, fire-and-forget — never blocks the entitlement path. */
    private fun reread() {
        val scope = session.scope
        // The two reads are launched separately, so neither waits on the other.
        scope.launch { billing.getSubscription() }
        scope.launch { auth.getUserProfile() }
    }

    private companion object {
        /** The in-process timer's bound: a longer wait is not timed by this process. */
        const val IN_PROCESS_RETRY_MAX_SECONDS: Long = 600

        /** Shortest delay the timer waits. */
        const val MIN_TIMER_SECONDS: Long = 1
    }
}
