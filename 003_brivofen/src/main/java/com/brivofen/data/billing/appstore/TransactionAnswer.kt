/*
 * Models the server's verdict for one transaction. Each variant overrides only the interface's
 * defaults for finishes and retryAfterSeconds, so callers can branch on those two properties
 * instead of matching every case. Only Accepted, OtherAccount and Invalid finish the transaction.
 * Only RetryLater and RateLimited carry a delay, and that delay may be null.
 */
package com.brivofen.data.billing.appstore

/**
 * What the server answered for one transaction.
 */
sealed interface TransactionAnswer {
    /** The transaction was accepted. */
    data class Accepted(val view: AppStoreTransactionView) : TransactionAnswer {
        /**
         * Accepted carries the server's view of the transaction and is one of three answers that
         * finish it.
         */
        override val finishes: Boolean get() = true
    }

    /** The server does not have this yet — ask again later. */
    data class RetryLater(override val retryAfterSeconds: Long?) : TransactionAnswer

    /** Throttled — keep it, ask again later. */
    data class RateLimited(override val retryAfterSeconds: Long?) : TransactionAnswer

    /** The feature is switched off. */
    data object Disabled : TransactionAnswer

    /** The purchase is bound to another account. */
    data object OtherAccount : TransactionAnswer {
        /**
         * This answer ends the transaction even though nothing was granted to this account.
         */
        override val finishes: Boolean get() = true
    }

    /** The transaction is unusable. */
    data object Invalid : TransactionAnswer {
        /**
         * Like OtherAccount, this answer finishes the transaction without a view.
         */
        override val finishes: Boolean get() = true
    }

    /**
     * The server catalogue does not know the product. The transaction is left unfinished.
     */
    data object UnknownProduct : TransactionAnswer

    /**
     * Keeps the raw response text, neither finishes the transaction nor gives a retry delay.
     */
    data class Failed(val response: String) : TransactionAnswer

    /** Whether to finish the transaction. */
    val finishes: Boolean get() = false

    /**
     * How long to wait before asking again — set only by {@link RetryLater} and {@link RateLimited}.
     */
    val retryAfterSeconds: Long? get() = null
}
