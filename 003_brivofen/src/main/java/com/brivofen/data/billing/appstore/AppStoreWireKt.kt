/*
 * Converts a TransactionAnswer into the shared AttemptVerdict, reading entitlement from an
 * accepted answer's view and mapping three rejection answers to billing errors.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.googleplay.AttemptVerdict

/**
 * Maps a transaction answer to the attempt verdict: entitlement folds only for
 * an accepted, entitled answer; any accepted answer completes the purchase; the
 * other-account, invalid and disabled answers carry their app-store error.
 */
internal fun TransactionAnswer.attemptVerdict(): AttemptVerdict = AttemptVerdict(
    this is TransactionAnswer.Accepted && view.entitled,
    this is TransactionAnswer.Accepted,
    when (this) {
        // Every other answer, Accepted included, leaves the error null.
        TransactionAnswer.OtherAccount -> AppError.Billing.AppStoreOtherAccount
        TransactionAnswer.Invalid -> AppError.Billing.AppStoreTransactionInvalid
        TransactionAnswer.Disabled -> AppError.Billing.AppStoreDisabled
        else -> null
    },
)
