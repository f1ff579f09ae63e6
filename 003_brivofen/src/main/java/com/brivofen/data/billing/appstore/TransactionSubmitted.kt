/*
 * entitled is true only when the answer is Accepted and its view is entitled. Any other answer
 * type, or a view that is not entitled, yields false.
 */
package com.brivofen.data.billing.appstore

/**
 * What the caller of a submission gets back.
 */
data class TransactionSubmitted(
    val answer: TransactionAnswer,
    val newlyConfirmed: Boolean,
    val accountEpoch: Int,
) {
    val entitled: Boolean
        get() = (answer as? TransactionAnswer.Accepted)?.view?.entitled == true
}
