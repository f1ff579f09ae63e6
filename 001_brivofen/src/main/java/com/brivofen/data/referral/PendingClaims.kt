package com.brivofen.data.referral

import com.brivofen.data.diagnostics.DiagnosticLevel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Guards the pending referral claim: a captured code is kept in [store] until it can be
 * claimed, and every store access and claim runs under one mutex.
 *
 * Retryable failures back off exponentially (capped, with the server's Retry-After honoured as
 * a floor); only short waits are timed in-process, longer ones resume on the next
 * [submitIfDue]. A session-level verdict holds the claim for the current scope without
 * spending an attempt. Records that are unreadable, too old, or out of attempts are dropped.
 */
internal class PendingClaims(
    private val store: PendingReferralStore,
    private val claimer: suspend (String, ReferralClaimSource) -> ReferralClaimResult,
    private val eligible: () -> Boolean,
    private val scope: () -> CoroutineScope,
) {
    private val mutex = Mutex()

    // The pending in-process retry timer; a new schedule cancels the one it replaces.
    private val retryTimer = AtomicReference<Job?>(null)

    // The scope in which a session-level verdict was last received; no claim is submitted
    // again while that scope is current.
    private val heldForScope = AtomicReference<CoroutineScope?>(null)

    /**
     * Stores a code the device just captured. Returns whether the store could be written;
     * a store failure is logged, never thrown.
     */
    suspend fun offer(
        code: String,
        source: ReferralClaimSource,
    ): Boolean {
        // null means the write failed, true means a new record was stored, and false means an
        // earlier record was kept.
        val stored =
            mutex.withLock {
                try {
                    store.offer(code, source, nowEpochSeconds())
                } catch (t: CancellationException) {
                    throw t
                } catch (cause: Throwable) {
                    warn("storing a pending claim failed", cause)
                    null
                }
            }
        if (stored != null) {
            journal(
                message = PENDING_MESSAGE,
                fields = mapOf("source" to source.wire, "outcome" to if (stored) OUTCOME_STORED else OUTCOME_KEPT_EARLIER),
            )
        }
        // Also true when the earlier record was kept and this code was not stored.
        return stored != null
    }

    /**
     * Stores a code whose immediate claim already came back as [answer], and, if this offer
     * stored it, applies that answer to the new record instead of claiming again.
     */
    suspend fun offerAnswered(
        code: String,
        source: ReferralClaimSource,
        answer: ReferralClaimResult.RetryLater,
    ) {
        mutex.withLock {
            // Sampled inside the lock so the stamp is taken right before the write it dates.
            val now = nowEpochSeconds()
            val stored =
                try {
                    store.offer(code, source, now)
                } catch (t: CancellationException) {
                    throw t
                } catch (cause: Throwable) {
                    warn("storing a pending claim failed", cause)
                    null
                }
            if (stored != null) {
                journal(
                    message = PENDING_MESSAGE,
                    fields = mapOf("source" to source.wire, "outcome" to if (stored) OUTCOME_STORED else OUTCOME_KEPT_EARLIER),
                )
                // Only a record this offer wrote is settled; an earlier kept record keeps its own schedule.
                if (stored) settle(PendingReferralClaim(code, source.wire, now), source, answer, now)
            }
        }
    }

    /**
     * Submits the stored claim if the session is eligible, not held for the current scope, and
     * the record is due; otherwise leaves it alone.
     */
    suspend fun submitIfDue() {
        mutex.withLock {
            // Compares scope identity, so a hold lasts until scope() returns a different scope.
            // Nothing else clears it.
            val held = heldForScope.get() == scope()
            // Eligibility is checked first, so the store is not read for an ineligible or held
            // session.
            val claim = if (eligible() && !held) readClaim() else null
            if (claim != null) handle(claim, nowEpochSeconds())
        }
    }

    private suspend fun readClaim(): PendingReferralClaim? =
        try {
            store.get()
        } catch (t: CancellationException) {
            throw t
        } catch (cause: Throwable) {
            warn("reading the pending claim failed", cause)
            null
        }

    private suspend fun handle(
        claim: PendingReferralClaim,
        now: Long,
    ) {
        // A source with no matching wire name is dropped as unreadable and journalled as
        // "unknown".
        val source = ReferralClaimSource.entries.firstOrNull { it.wire == claim.source }
        val code = ReferralCode.normalize(claim.code)
        // A zero or negative wait means the record is already due.
        val waitSeconds = claim.nextAttemptAtEpochSeconds - now
        if (source == null || code == null) return drop(source, OUTCOME_DROPPED_UNREADABLE)
        // Records received more than thirty days ago expire.
        if (now - claim.receivedAtEpochSeconds > 2_592_000L) return drop(source, OUTCOME_DROPPED_EXPIRED)
        if (claim.attempts >= MAX_ATTEMPTS) return drop(source, OUTCOME_DROPPED_EXHAUSTED)
        // A wait within the backoff cap is not yet due; a stamp further out is treated as corrupt
        // and the claim is retried at once.
        if (waitSeconds in 1..MAX_BACKOFF_SECONDS) return schedule(waitSeconds)
        // The claim call runs under the mutex, so a concurrent offer or submit waits for it and
        // the same record is never submitted twice at once.
        return settle(claim, source, claimer(code, source), now)
    }

    private suspend fun settle(
        claim: PendingReferralClaim,
        source: ReferralClaimSource,
        result: ReferralClaimResult,
        now: Long,
    ) {
        // A session-level verdict leaves the record untouched (no attempt spent) and holds it
        // for the current scope.
        if (isSessionVerdict(result)) {
            heldForScope.set(scope())
            journal(
                message = PENDING_MESSAGE,
                fields = mapOf("source" to source.wire, "outcome" to OUTCOME_HELD_FOR_SESSION),
            )
            return
        }
        // Any other non-retryable answer is final: the record is cleared without a journal entry.
        if (result !is ReferralClaimResult.RetryLater) return drop(source, outcome = null)
        // A claim already at eleven attempts is dropped here rather than saved, so a stored record
        // never reaches MAX_ATTEMPTS through this path.
        if (claim.attempts + 1 >= MAX_ATTEMPTS) {
            return drop(source, OUTCOME_DROPPED_EXHAUSTED)
        }
        return backOff(claim, source, result.retryAfterSeconds, now)
    }

    /**
     * The verdicts that depend on the session rather than on the code: sign-in required, and
     * the not-available refusal.
     */
    private fun isSessionVerdict(result: ReferralClaimResult): Boolean =
        (result is ReferralClaimResult.RetryLater && result.reason == ReferralRetryReason.SIGN_IN_REQUIRED) ||
            result == ReferralClaimResult.Refused(ReferralRefusal.NOT_AVAILABLE)

    private suspend fun backOff(
        claim: PendingReferralClaim,
        source: ReferralClaimSource,
        retryAfterSeconds: Long?,
        now: Long,
    ) {
        val nextAttempts = claim.attempts + 1
        // base × 4^(attempt-1), capped at MAX_BACKOFF_SECONDS, with Retry-After as the floor.
        val localWait =
            (BACKOFF_BASE_SECONDS shl (BACKOFF_GROWTH_SHIFT * (nextAttempts - 1)))
                .coerceAtMost(MAX_BACKOFF_SECONDS)
        // Example: nextAttempts 2 gives 30 shl 2 = 120 s, but a Retry-After of 900 raises the wait
        // to 900 s, which is past the in-process limit. From nextAttempts 6 onward (30 shl 10 =
        // 30720) the cap of 21600 applies. The largest shift, 20, gives 31,457,280, which fits in
        // a Long.
        val wait = maxOf(retryAfterSeconds?.coerceIn(0L, MAX_BACKOFF_SECONDS) ?: 0L, localWait)
        val saved =
            try {
                store.save(claim.copy(attempts = nextAttempts, nextAttemptAtEpochSeconds = now + wait))
                true
            } catch (t: CancellationException) {
                throw t
            } catch (cause: Throwable) {
                warn("saving a pending claim's backoff failed", cause)
                false
            }
        // Logged even when the save failed. In that case no timer is armed.
        journal(
            message = PENDING_MESSAGE,
            fields = mapOf("source" to source.wire, "outcome" to OUTCOME_BACKED_OFF, "attempt" to nextAttempts.toString()),
            level = DiagnosticLevel.WARNING,
        )
        if (saved) schedule(wait)
    }

    private suspend fun drop(
        source: ReferralClaimSource?,
        outcome: String?,
    ) {
        try {
            store.clear()
        } catch (t: CancellationException) {
            throw t
        } catch (cause: Throwable) {
            warn("clearing the pending claim failed", cause)
        }
        // A null outcome clears without a journal entry.
        if (outcome != null) {
            journal(
                message = PENDING_MESSAGE,
                fields = mapOf("source" to (source?.wire ?: SOURCE_UNKNOWN), "outcome" to outcome),
            )
        }
    }

    /**
     * Waits out a short backoff in-process, then runs [submitIfDue] once. Waits longer than
     * IN_PROCESS_RETRY_MAX_SECONDS are left to the next submit trigger. A new timer replaces
     * and cancels the previous one.
     */
    private fun schedule(waitSeconds: Long) {
        // Returns without cancelling any timer already armed.
        if (waitSeconds > IN_PROCESS_RETRY_MAX_SECONDS) return
        // Created lazily and started only after it is stored in retryTimer, so even a short delay
        // cannot finish and run the clearing step before the timer is registered. It runs in its
        // own coroutine, so its submitIfDue waits for the non-reentrant mutex instead of
        // deadlocking a caller that already holds it.
        val timer =
            scope().launch(start = CoroutineStart.LAZY) {
                delay(waitSeconds.toDuration(DurationUnit.SECONDS))
                // Clears the slot only if it still holds this timer, so a newer timer armed
                // meanwhile stays tracked and cancellable.
                retryTimer.compareAndSet(currentCoroutineContext()[Job], null)
                submitIfDue()
            }
        retryTimer.getAndSet(timer)?.cancel()
        timer.start()
    }

    private companion object {
        const val MAX_ATTEMPTS = 12
        const val BACKOFF_BASE_SECONDS = 30L
        /**
         * A shift of 2 multiplies the wait by 4 per attempt.
         */
        const val BACKOFF_GROWTH_SHIFT = 2
        const val MAX_BACKOFF_SECONDS = 21600L
        const val IN_PROCESS_RETRY_MAX_SECONDS = 600L
        const val PENDING_MESSAGE = "Referral pending claim"
        const val OUTCOME_STORED = "STORED"
        const val OUTCOME_KEPT_EARLIER = "KEPT_EARLIER"
        const val OUTCOME_BACKED_OFF = "BACKED_OFF"
        const val OUTCOME_HELD_FOR_SESSION = "HELD_FOR_SESSION"
        const val OUTCOME_DROPPED_UNREADABLE = "DROPPED_UNREADABLE"
        const val OUTCOME_DROPPED_EXPIRED = "DROPPED_EXPIRED"
        const val OUTCOME_DROPPED_EXHAUSTED = "DROPPED_EXHAUSTED"
        const val SOURCE_UNKNOWN = "unknown"
    }
}
