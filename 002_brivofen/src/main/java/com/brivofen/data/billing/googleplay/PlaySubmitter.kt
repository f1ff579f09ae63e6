package com.brivofen.data.billing.googleplay

import com.brivofen.data.billing.BillingRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs one Google Play purchase token through the backend:
 * claim (token queue) -> submit -> settle record and session reaction (NonCancellable)
 * -> release the in-flight claim.
 *  - submit()         - single submission: anything but a started claim -> null.
 *  - submitForSheet() - purchase sheet: a Busy claim waits for the running claim's answer and
 *                       then claims again; a skipped claim answers with the known answer.
 * A thrown exception propagates without settle; the in-flight claim is still released.
 */
internal class PlaySubmitter(
    private val api: GooglePlayApi,
    private val queue: PlayTokenQueue,
    private val session: PlaySession,
    private val configLoader: PlayConfigLoader,
    private val billing: BillingRepository,
) {
    /** One full submit; returns null when the claim was not started. */
    suspend fun submit(token: String, source: TokenSource, rule: ClaimRule): Submitted? {
        if (queue.claim(token, nowEpochSeconds(), rule, session.held) != TokenClaim.Started) return null
        return send(token, source)
    }

    suspend fun submitForSheet(token: String, source: TokenSource): SheetSubmission {
        var rule = ClaimRule.ANY
        var resolved: PurchaseAnswer? = null
        while (true) {
            when (val c = queue.claim(token, nowEpochSeconds(), rule, session.held)) {
                TokenClaim.Started -> {
                    val s = send(token, source)
                    return SheetSubmission(s.answer, s)
                }
                is TokenClaim.Busy -> {
                    // A null await leaves the rule at ANY, so the next claim may start a fresh
                    // submit.
                    c.answer.await()?.let { resolved = it }
                    // Claim again; once an answer is known, only a stored result is accepted.
                    rule = if (resolved == null) ClaimRule.ANY else ClaimRule.STORED
                }
                TokenClaim.Skipped -> {
                    // Once the token is held by another account, any earlier answer is dropped and
                    // OtherAccount is reported.
                    val answer = if (token !in session.held.value) resolved else null
                    return SheetSubmission(answer ?: PurchaseAnswer.OtherAccount, null)
                }
            }
        }
    }

    /** The claim holder's submit: sends the token, settles it and applies the session effects. */
    private suspend fun send(token: String, source: TokenSource): Submitted {
        // Captured before the network call, so the effects applied after it are guarded by the
        // epoch at submit time, not by whatever epoch holds when the answer arrives.
        val sessionEpoch = session.epoch
        val accountEpoch = billing.currentAccountEpoch()
        var answer: PurchaseAnswer? = null
        try {
            val a = GooglePlayWire.submit(api, token)
            // Set only after submit returns; if it throws, finish receives null.
            answer = a
            // Settle and the session effects run NonCancellable: once the backend has answered,
            // cancelling the caller must not leave that answer unrecorded.
            val settlement = withContext(NonCancellable) {
                queue.settle(token, a, nowEpochSeconds()).also {
                    applySessionEffects(sessionEpoch, token, a)
                }
            }
            journalSubmission(source, a, settlement.attempts)
            return Submitted(a, settlement.newlyConfirmed, accountEpoch)
        } finally {
            // NonCancellable: a cancelled submit must still release the in-flight claim.
            withContext(NonCancellable) { queue.finish(token, answer) }
        }
    }

    /** Session effects of the submitted answer, guarded by the account epoch via `PlaySession.forAccount`. */
    private suspend fun applySessionEffects(accountEpoch: Int, token: String, answer: PurchaseAnswer) {
        // Null for every non-Accepted answer, so the last two branches match only Accepted.
        val view = (answer as? PurchaseAnswer.Accepted)?.view
        when {
            answer == PurchaseAnswer.OtherAccount -> session.forAccount(accountEpoch) {
                session.held.update { it + token }
                session.notice.value = StoreNotice.OTHER_ACCOUNT
            }
            answer == PurchaseAnswer.Disabled -> configLoader.markDisabled(accountEpoch = accountEpoch)
            view?.isPendingInPlay == true ->
                session.forAccount(accountEpoch) { session.notice.value = StoreNotice.PURCHASE_PENDING }
            // Clears only a pending notice, so any other notice is left in place.
            view?.entitled == true ->
                session.forAccount(accountEpoch) { session.notice.compareAndSet(StoreNotice.PURCHASE_PENDING, null) }
            else -> Unit
        }
    }
}
