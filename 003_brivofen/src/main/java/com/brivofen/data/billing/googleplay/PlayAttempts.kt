/*
 * Drives one Play store attempt to its terminal phase and keeps failing delivery verdicts attached
 * to the attempt's token. The caller registers the token with watch, and conclude then maps the
 * attempt's verdict to activation, failure, a Processing end, or a bounded poll. The shared
 * watched flow holds one TokenWatch. Its verdict slot is filled by onVerdict and read by the poll
 * and by endOnProcessing, so a failure that arrives before or after the attempt settles can still
 * fail it.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Drives a Play store attempt to its terminal phase: turns a verdict into the matching phase, polls
 * for activation when the outcome is indeterminate, and tracks the delivery-failure watch of the
 * attempt's token.
 */
internal class PlayAttempts<A>(
    private val billing: BillingRepository,
    private val provider: StoreProvider,
    private val verdictOf: (A) -> AttemptVerdict,
) {

    // The latest watched token, tagged with its attempt epoch and account epoch; a newer attempt's
    // watch is never replaced by an older one's.
    private val watched = MutableStateFlow<TokenWatch?>(null)

    /**
     * Publishes the phase under the attempt's epoch first, then journals the outcome.
     */
    suspend fun end(attempt: StoreAttempt, state: PurchaseState, outcome: String, reason: String? = null) {
        billing.publishStorePhase(attempt.epoch, state)
        journalAttempt(provider, outcome, reason = reason)
    }

    suspend fun fail(attempt: StoreAttempt, error: AppError.Billing) =
        end(attempt, PurchaseState.Failed(error), outcome = "FAILED", reason = error.code)

    /** Watches [key] for [attempt] under [accountEpoch], unless a newer attempt is already watched. */
    fun watch(attempt: StoreAttempt, key: String, accountEpoch: Int) {
        val next = TokenWatch(attempt.epoch, key, accountEpoch)
        // The update lambda may run again under contention. An older attempt never displaces a
        // newer watch, while an equal epoch replaces it: with prior epoch 5, attempt 4 keeps the
        // prior and attempt 5 installs next.
        watched.update { prior -> if (prior != null && prior.epoch > attempt.epoch) prior else next }
    }

    /**
     * Ends [attempt] according to the verdict for [answer]: activates on a granting answer, fails on an
     * error, settles on [PurchaseState.Processing] when accepted, and otherwise polls for activation.
     */
    suspend fun conclude(attempt: StoreAttempt, answer: A) {
        val verdict = verdictOf(answer)
        val failed = verdict.error
        // A watch owned by a different attempt is ignored, so this attempt polls and settles
        // without failure tracking.
        val watch = watched.value?.takeIf { it.epoch == attempt.epoch }
        when {
            // The branch order decides mixed verdicts: one that both grants access and carries an
            // error activates.
            verdict.grantsAccess -> activate(attempt)
            failed != null -> fail(attempt, failed)
            verdict.accepted -> endOnProcessing(attempt, watch)
            else -> awaitActivation(attempt, watch)
        }
    }

    /**
     * A backend answer for [key] arrived: a failing verdict for the watched token is recorded on the
     * watch and fails the processing attempt.
     */
    suspend fun onVerdict(key: String, answer: A, accountEpoch: Int) {
        // Answers without an error leave the watch untouched.
        val failed = verdictOf(answer).error ?: return
        val watch = watched.value?.takeIf { it.covers(key, accountEpoch) } ?: return
        // Only the first failure is stored, but failProcessing still receives this answer's error.
        watch.verdict.compareAndSet(null, failed)
        failProcessing(watch, failed)
    }

    private suspend fun activate(attempt: StoreAttempt) {
        val activated = billing.activateStore(attempt.epoch)
        // If activateStore returns false, the activation is journaled as overtaken.
        journalAttempt(provider, outcome = if (activated) "ACTIVATED" else "OVERTAKEN")
    }

    private suspend fun awaitActivation(attempt: StoreAttempt, watch: TokenWatch?) {
        // The poll runs for at most POLL_TIMEOUT, and a null result means the time ran out.
        when (val end = withTimeoutOrNull(POLL_TIMEOUT) { pollStoreActive(attempt.epoch, watch) }) {
            PollEnd.Active -> activate(attempt)
            PollEnd.Overtaken -> journalAttempt(provider, outcome = "OVERTAKEN")
            is PollEnd.Refused -> fail(attempt, end.error)
            null -> endOnProcessing(attempt, watch)   // timed out: settle on processing
        }
    }

    /**
     * Ends an accepted attempt as [PurchaseState.Processing], then fails it when its token's delivery
     * has already failed.
     */
    private suspend fun endOnProcessing(attempt: StoreAttempt, watch: TokenWatch?) {
        end(attempt, PurchaseState.Processing, outcome = "PROCESSING")
        // The watch is re-read after Processing is published, so a failure recorded before this
        // point still fails the attempt.
        val failed = watch?.verdict?.value ?: return
        failProcessing(watch, failed)
    }

    private suspend fun failProcessing(watch: TokenWatch, error: AppError.Billing) {
        // The outcome is journaled only when failStoreProcessing returns true.
        if (billing.failStoreProcessing(watch.epoch, error)) {
            journalAttempt(provider, outcome = "FAILED", reason = error.code)
        }
    }

    /**
     * Poll until the store entitlement turns active, the watched token's delivery fails, or the attempt
     * is no longer current. A failure recorded for the token wins over an active entitlement.
     */
    private suspend fun pollStoreActive(epoch: Int, watch: TokenWatch?): PollEnd {
        while (true) {
            val failed = watch?.verdict?.value
            when {
                // Currency is checked first, so an attempt that is no longer current ends as
                // overtaken even if the store is active or a failure was recorded.
                !billing.isStoreAttemptCurrent(epoch) -> return PollEnd.Overtaken
                // Active only if no failure was recorded while the store was being asked.
                failed == null && billing.storeActive(provider) == true && watch?.verdict?.value == null ->
                    return PollEnd.Active
                failed != null -> return PollEnd.Refused(failed)
            }
            // Wake the instant this attempt's token folds to a failure, or on the tick — whichever first.
            awaitVerdict(watch, until = POLL_INTERVAL)
        }
    }

    /**
     * With these values the poll asks the store at most about 36 times (90 s / 2.5 s), fewer when
     * the store queries themselves take time.
     */
    private companion object {
        /** The poll's tick. */
        val POLL_INTERVAL = 2500.milliseconds

        /** How long to poll before settling on processing. */
        val POLL_TIMEOUT = 90.seconds
    }
}

/** Waits until [watch] records a failing verdict, or at most [until]. */
private suspend fun awaitVerdict(watch: TokenWatch?, until: Duration) {
    withTimeoutOrNull(until) {
        // Without a watch this sleeps the full tick. With a watch, first returns at once if a
        // failure is already recorded, and otherwise wakes when one arrives or the timeout ends
        // the wait.
        if (watch == null) delay(until) else watch.verdict.first { it != null }
    }
}

/**
 * Verdict of a purchase attempt: whether it entitles, whether Play accepted it, and the error to
 * report for it.
 */
internal fun PurchaseAnswer.attemptVerdict(): AttemptVerdict = AttemptVerdict(
    grantsAccess = this is PurchaseAnswer.Accepted && view.entitled,
    accepted = this is PurchaseAnswer.Accepted,
    error = attemptError(),
)

/**
 * Billing-level error to report for a purchase outcome; `null` when there is none. An accepted
 * purchase only reports one while it is still pending in Play.
 */
private fun PurchaseAnswer.attemptError(): AppError.Billing? = when {
    // Only Accepted carries a view and is matched by type; the other answers are compared by
    // equality, and any answer not listed reports no error.
    this is PurchaseAnswer.Accepted ->
        if (view.isPendingInPlay) AppError.Billing.StorePurchasePending else null
    this == PurchaseAnswer.TokenInvalid -> AppError.Billing.StoreError
    this == PurchaseAnswer.OtherAccount -> AppError.Billing.StoreOtherAccount
    this == PurchaseAnswer.Disabled -> AppError.Billing.StoreDisabled
    else -> null
}
