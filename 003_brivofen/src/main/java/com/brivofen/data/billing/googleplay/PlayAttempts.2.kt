/*
 * Turns a Play purchase answer into an attempt verdict and supplies a wait that suspends until a
 * token watch emits a non-null verdict or a timeout passes. A verdict counts as trusted for any
 * accepted answer, but as entitled only when the accepted view also entitles.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Waits until the watch reports a verdict or [timeout] passes. Without a watch it just waits out
 * the timeout.
 */
private suspend fun TokenWatch?.awaitVerdict(timeout: Duration) {
    // With no watch the caller still waits the full timeout, so the wait takes the same time
    // either way.
    if (this == null) {
        delay(timeout)
        return
    }
    // withTimeoutOrNull returns null instead of throwing when time runs out, and the verdict value
    // is discarded, so a verdict and a timeout both just return.
    withTimeoutOrNull(timeout) { this@awaitVerdict.verdict.first { it != null } }
}

/**
 * Verdict of a purchase attempt: whether it entitles, whether Play accepted it, and the error to
 * report for it.
 */
fun PurchaseAnswer.attemptVerdict(): AttemptVerdict = AttemptVerdict(
    entitled = this is PurchaseAnswer.Accepted && view.entitled,
    trusted = this is PurchaseAnswer.Accepted,
    ackError = attemptError(),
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
