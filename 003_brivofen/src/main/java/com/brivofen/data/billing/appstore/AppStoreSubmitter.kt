/*
 * Sends App Store transactions to the backend and applies each answer, using a shared queue so
 * that only one path sends a given transaction at a time. A caller first claims the transaction in
 * the queue. Only a Started claim leads to a network send. That send settles the answer in the
 * queue, may finish the transaction in StoreKit, updates session notices or config, journals the
 * transaction, and always releases the claim. Other paths waiting on the same transaction then get
 * the answer, or null when the send threw before an answer came back.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.PlaySession
import com.brivofen.data.billing.googleplay.StoreNotice
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Submits App Store transactions to the backend through the
 * [AppStoreTransactionQueue]. Each send settles the backend's answer in the
 * queue, finishes the transaction in StoreKit when the answer says so, applies
 * the answer's session effects and finally publishes the answer to waiters.
 */
internal class AppStoreSubmitter(
    private val api: AppStoreApi,
    private val kit: AppStoreKit,
    private val queue: AppStoreTransactionQueue,
    private val session: PlaySession,
    private val configLoader: AppStoreConfigLoader,
    private val billing: BillingRepository,
) {
    /**
     * Claims [transactionId] in the queue under [rule] and sends it. Returns the
     * backend's answer, or null when the claim was not started.
     */
    suspend fun submit(
        transactionId: String,
        signedTransaction: String,
        transaction: AppStoreTransaction?,
        source: TransactionSource,
        rule: SendRule,
    ): TransactionSubmitted? {
        // Busy and Skipped claims both return null here without waiting, so a caller cannot tell
        // whether another path is still sending.
        if (queue.claim(transactionId, appStoreNowEpochSeconds(), rule) != TransactionClaim.Started) return null
        return send(transactionId, signedTransaction, transaction, source)
    }

    /**
     * Like [submit], but when another path owns the transaction, waits for its
     * answer and claims again: under [SendRule.STORED] once an answer was seen,
     * otherwise under [SendRule.ANY]. A skipped claim reports the last awaited
     * answer, or a failed one when none was seen.
     */
    suspend fun submitAwaitingAnswer(
        transaction: AppStoreTransaction,
        source: TransactionSource,
    ): AwaitedSubmission {
        val transactionId = transaction.transactionId
        var rule = SendRule.ANY
        // Holds the last non-null answer seen from another path; a later null await does not erase
        // it.
        var waited: TransactionAnswer? = null
        while (true) {
            when (val claim = queue.claim(transactionId, appStoreNowEpochSeconds(), rule)) {
                TransactionClaim.Started -> {
                    // This leg sent the transaction itself.
                    val submitted = send(
                        transactionId = transactionId,
                        signedTransaction = transaction.signedTransaction,
                        transaction = transaction,
                        source = source,
                    )
                    // The answer is repeated at the top level so callers read it the same way
                    // whether this leg sent the transaction or only waited.
                    return AwaitedSubmission(submitted.answer, submitted)
                }
                TransactionClaim.Skipped ->
                    // Nothing left to send; report the last awaited answer, if any.
                    return AwaitedSubmission(waited ?: TransactionAnswer.Failed(RESPONSE_NONE), null)
                is TransactionClaim.Busy -> {
                    // Another path owns the send; wait for its answer and claim again.
                    claim.answer.await()?.let { waited = it }
                    // A null await means the owning send ended without an answer, so the loop
                    // claims again under ANY and may send the transaction itself.
                    rule = if (waited == null) SendRule.ANY else SendRule.STORED
                }
            }
        }
    }

    private suspend fun send(
        transactionId: String,
        signedTransaction: String,
        transaction: AppStoreTransaction?,
        source: TransactionSource,
    ): TransactionSubmitted {
        // Both epochs are read before the network call, so the effects and the result refer to the
        // state when the send began, even if the session changes meanwhile. The session epoch is
        // what applySessionEffects receives as its accountEpoch.
        val sessionEpoch = session.epoch
        val accountEpoch = billing.currentAccountEpoch()
        val hadStoreAccess = storeAccessBefore()

        // Published in `finally` under NonCancellable, so waiters are released
        // even when this send fails or is cancelled.
        var outcome: TransactionAnswer? = null
        return try {
            val answer = AppStoreWire.submit(api, signedTransaction)
            // Set only after the backend returns; if AppStoreWire.submit throws, the finally block
            // publishes null to waiters.
            outcome = answer

            // The settle is recorded before the StoreKit finish, and both run
            // without being cancelled.
            val settlement = withContext(NonCancellable) {
                val settled = queue.settle(transactionId, answer, appStoreNowEpochSeconds())
                if (answer.finishes) finishInStoreKit(transactionId)
                applySessionEffects(sessionEpoch, answer)
                settled
            }
            // Runs after the NonCancellable block, so a cancellation here still leaves the settle,
            // finish and effects applied.
            journalTransaction(source, transaction, answer, settlement.attempts)
            // The flag requires an exact false for prior access: with newlyConfirmed true,
            // hadStoreAccess false gives true, while true or null (no snapshot loaded) gives
            // false.
            TransactionSubmitted(
                answer,
                settlement.newlyConfirmed && hadStoreAccess == false,
                accountEpoch,
            )
        } finally {
            withContext(NonCancellable) { queue.finish(transactionId, outcome) }
        }
    }

    // Whether premium was already active through the App Store; null when no
    // subscription snapshot is loaded yet.
    private fun storeAccessBefore(): Boolean? =
        billing.subscription.value?.let { snapshot ->
            val row = snapshot.info.subscription
            // An active premium row from another provider, or one with no store, counts as no App
            // Store access.
            row != null && row.isPremiumActive && row.store?.provider == StoreProvider.APP_STORE
        }

    private suspend fun finishInStoreKit(transactionId: String) {
        kit.finish(transactionId)
    }

    // Applies the answer's effects for the given epoch: an other-account notice,
    // marking the config disabled, or clearing a pending-purchase notice once
    // the accepted transaction is entitled.
    private suspend fun applySessionEffects(
        accountEpoch: Int,
        answer: TransactionAnswer,
    ) {
        val accepted = answer as? TransactionAnswer.Accepted
        // Branches are tried in order, and any other answer, such as a non-entitled Accepted,
        // changes nothing.
        when {
            answer == TransactionAnswer.OtherAccount ->
                session.forAccount(accountEpoch) {
                    session.notice.value = StoreNotice.OTHER_ACCOUNT
                }

            answer == TransactionAnswer.Disabled ->
                configLoader.markDisabled(accountEpoch)

            accepted != null && accepted.view.entitled ->
                session.forAccount(accountEpoch) {
                    // The notice is cleared only if it is still PURCHASE_PENDING, so a notice set
                    // by another path is kept.
                    session.notice.compareAndSet(StoreNotice.PURCHASE_PENDING, null)
                }
        }
    }

    private companion object {
        /**
         * The reason given when a Skipped claim ends submitAwaitingAnswer before any answer was
         * awaited.
         */
        const val RESPONSE_NONE = "none"
    }
}
