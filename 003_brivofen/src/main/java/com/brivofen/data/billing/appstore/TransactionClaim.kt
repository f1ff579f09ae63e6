/*
 * Result of trying to claim a transaction id for sending: the caller sends it itself, waits on the
 * answer another sender shares, or does nothing.
 */
package com.brivofen.data.billing.appstore

import kotlinx.coroutines.Deferred

sealed interface TransactionClaim {
    /** The caller claimed the transaction and sends it itself. */
    data object Started : TransactionClaim

    /** A sender is already working on this id; its answer arrives here too. */
    class Busy(val answer: Deferred<TransactionAnswer?>) : TransactionClaim

    /** Nothing to send for this id. */
    data object Skipped : TransactionClaim
}
