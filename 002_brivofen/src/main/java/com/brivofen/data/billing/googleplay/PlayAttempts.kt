package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Settles a Play attempt: every phase write is guarded by the attempt's epoch,
 * and every journal follows its phase write.
 */
internal class PlayAttempts(private val billing: BillingRepository) {
    /** Write the epoch-guarded phase, then journal its label. */
    suspend fun end(
        attempt: StoreAttempt,
        state: PurchaseState,
        outcome: String,
        reason: String? = null,
    ) {
        billing.publishStorePhase(attempt.epoch, state)
        journalAttempt(outcome, reason)
    }

    suspend fun fail(attempt: StoreAttempt, error: AppError.Billing) {
        end(attempt, PurchaseState.Failed(error), "FAILED", error.code)
    }

    private val watched = MutableStateFlow<TokenWatch?>(null)

    /** Watch [token] for this attempt; a watch from a newer attempt is kept. */
    fun watch(attempt: StoreAttempt, token: String, accountEpoch: Int) {
        val fresh = TokenWatch(attempt.epoch, token, accountEpoch)
        // The update retries atomically against racing callers; a watch from an equal or older
        // epoch is replaced, and only a newer one survives.
        watched.update { current ->
            if (current != null && current.epoch > attempt.epoch) current else fresh
        }
    }

    /** Conclude the turn from the client verdict with a bounded store poll behind it. */
    suspend fun conclude(attempt: StoreAttempt, answer: PurchaseAnswer) {
        val refusal = attemptError(answer)
        // A watch left by another attempt is ignored, so a stale token's verdict cannot settle
        // this one.
        val watch = watched.value?.takeIf { it.epoch == attempt.epoch }
        when {
            // Authoritative: the store already entitles.
            answer is PurchaseAnswer.Accepted && answer.view.entitled ->
                activate(attempt)

            // Refused: fail now.
            refusal != null ->
                fail(attempt, refusal)

            // Accepted but not yet entitled: park in Processing.
            answer is PurchaseAnswer.Accepted ->
                endOnProcessing(attempt, watch)

            // Unconfirmed: poll the store.
            else ->
                awaitActivation(attempt, watch)
        }
    }

    /** A refusal for a watched token fails its attempt early. */
    suspend fun onVerdict(token: String, answer: PurchaseAnswer, accountEpoch: Int) {
        val refusal = attemptError(answer) ?: return
        val watch = watched.value?.takeIf { it.covers(token, accountEpoch) } ?: return
        // Only the first refusal is recorded; later refusals leave the stored verdict unchanged.
        watch.verdict.compareAndSet(null, refusal)
        failProcessing(watch, refusal)
    }

    private suspend fun activate(attempt: StoreAttempt) {
        // A false result means a newer attempt took over, so the attempt is journalled as
        // overtaken rather than activated.
        journalAttempt(if (billing.activateStore(attempt.epoch)) "ACTIVATED" else "OVERTAKEN")
    }

    /** The endpoint is unconfirmed, so the client verdict and the store poll both decide. */
    private suspend fun awaitActivation(attempt: StoreAttempt, watch: TokenWatch?) {
        // A null result means the 90 s budget ran out before the poll reached a verdict.
        val outcome =
            withTimeoutOrNull(POLL_TIMEOUT) {
                pollStoreActive(attempt.epoch, watch)
            }
        when (outcome) {
            // The store reports the entitlement active.
            PollEnd.Active -> activate(attempt)
            PollEnd.Overtaken -> journalAttempt("OVERTAKEN")
            is PollEnd.Refused -> fail(attempt, outcome.error)
            // Poll budget spent: park in Processing; a verdict that landed
            // during the poll still settles it right here.
            null -> endOnProcessing(attempt, watch)
        }
    }

    private suspend fun endOnProcessing(attempt: StoreAttempt, watch: TokenWatch?) {
        // Processing is written before the stored verdict is read, so a refusal that landed during
        // the poll still moves the attempt from Processing to Failed.
        end(attempt, PurchaseState.Processing, "PROCESSING")
        val refusal = watch?.verdict?.value
        if (watch == null || refusal == null) return
        failProcessing(watch, refusal)
    }

    private suspend fun failProcessing(watch: TokenWatch, error: AppError.Billing) {
        // The journal entry is written only when the store accepts the failure for this epoch.
        if (billing.failStoreProcessing(watch.epoch, error)) {
            journalAttempt("FAILED", error.code)
        }
    }

    /** Poll the store until it is active, the attempt is overtaken, or a refusal lands. */
    private suspend fun pollStoreActive(epoch: Int, watch: TokenWatch?): PollEnd? {
        while (true) {
            val refusal = watch?.verdict?.value
            when {
                // Currency is checked first, so an overtaken attempt never reports Refused or
                // Active and never writes over a newer attempt's phase.
                !billing.isStoreAttemptCurrent(epoch) -> return PollEnd.Overtaken
                // Endpoint verdict and client verdict converge on whichever lands first.
                refusal != null -> return PollEnd.Refused(refusal)
                // Store active only counts while no refusal has landed meanwhile.
                billing.storeActive() == true && watch?.verdict?.value == null -> return PollEnd.Active
            }
            // With full 2.5 s waits, the 90 s budget allows about 36 rounds.
            awaitVerdict(watch, POLL_INTERVAL)
        }
    }

    private companion object {
        /** Verdict-poll cadence while the endpoint is the last thing that can answer. */
        val POLL_INTERVAL = 2500.milliseconds

        /** Poll budget for an unconfirmed attempt. */
        val POLL_TIMEOUT = 90.seconds
    }
}
