/*
 * Bundles a purchase answer with its confirmation flag and account epoch.
 */
package com.brivofen.data.billing.googleplay

internal data class Submitted(val answer: PurchaseAnswer, val newlyConfirmed: Boolean, val accountEpoch: Int) {
    /**
     * False unless the answer is Accepted and its view reports entitled as true.
     */
    val entitled: Boolean get() = (answer as? PurchaseAnswer.Accepted)?.view?.entitled == true
}
