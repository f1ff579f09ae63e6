/*
 * Holds the settlement queue and confirmed-id history as an immutable value: every operation
 * returns an updated copy. A transaction is first added to pending by remembering, checked before
 * sending with allows, and then either removed or backed off by settled. pruned discards old rows.
 * Pending stays capped at ten, ordered by first-seen time, and confirmed stays capped at twenty
 * with the newest id last.
 */
package com.brivofen.data.billing.appstore

/**
 * The durable settlement state: transactions still waiting to be settled and the
 * ids of the most recent confirmed ones.
 */
data class TransactionBook(
    val pending: List<StoredAppStoreTransaction> = emptyList(),
    val confirmed: List<String> = emptyList(),
) {
    /** Stamp first sight. Keeps only the ten most recently seen pending transactions. */
    fun remembering(transactionId: String, signedTransaction: String, now: Long): TransactionBook =
        copy(
            pending = (pending + StoredAppStoreTransaction(transactionId, signedTransaction, now))
                .sortedBy { it.firstSeenEpochSeconds }.takeLast(10),
        )

    /**
     * Record a settlement. A finishing answer drops the transaction from the queue and,
     * when it grants entitlement, moves its id to the end of the 20 confirmed ids;
     * any other answer backs the pending row off.
     */
    fun settled(transactionId: String, answer: TransactionAnswer, now: Long): TransactionBook =
        if (answer.finishes) {
            // Every pending row with this id is dropped. Removing the id and then appending it
            // keeps it unique and moves it to the end, so takeLast(20) trims the oldest: confirmed
            // [a, b] settled with a becomes [b, a].
            copy(
                pending = pending.filterNot { it.transactionId == transactionId },
                confirmed = if (answer is TransactionAnswer.Accepted && answer.view.entitled) {
                    ((confirmed - transactionId) + transactionId).takeLast(20)
                } else {
                    confirmed
                },
            )
        } else {
            // Confirmed is left untouched. Only rows matching the id are replaced, so an unknown
            // id leaves the book unchanged.
            copy(
                pending = pending.map { if (it.transactionId == transactionId) it.backedOff(answer, now) else it },
            )
        }

    /** Whether [rule] lets the transaction be sent at [now]. */
    fun allows(transactionId: String, rule: SendRule, now: Long): Boolean {
        val stored = pending.firstOrNull { it.transactionId == transactionId }
        return when (rule) {
            // Sending is due only when a stored row exists and its wait has run down to exactly
            // zero.
            SendRule.DUE -> stored != null && stored.waitSeconds(now) == 0L
            SendRule.STORED -> stored != null
            SendRule.ANY -> true
        }
    }

    /** Drops pending rows first seen more than 30 days ago and re-applies both caps. */
    fun pruned(now: Long): TransactionBook =
        copy(
            pending = pending.filter { now - it.firstSeenEpochSeconds <= 2_592_000L }
                .sortedBy { it.firstSeenEpochSeconds }.takeLast(10),
            confirmed = confirmed.takeLast(20),
        )

    override fun toString(): String = "TransactionBook(pending=$pending, confirmed=${confirmed.size})"
}
