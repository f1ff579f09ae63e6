/*
 * Turns the store's answers and StoreKit failures into the app's restore state and billing errors.
 * Answers for several transactions fold into one outcome by a fixed priority, while each StoreKit
 * failure maps to exactly one error.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.googleplay.StoreRestoreState

/** The restore as a whole is [StoreRestoreState.Restored] as soon as any
 *  [TransactionAnswer.Accepted] answer carries an entitlement. */
internal fun restoreOutcomeOf(answers: List<TransactionAnswer>): StoreRestoreState {
    val accepted = answers.filterIsInstance<TransactionAnswer.Accepted>()
    return when {
        accepted.any { it.view.entitled } -> StoreRestoreState.Restored
        // Errors rank OtherAccount, then Disabled, then Invalid; for example, [Invalid,
        // OtherAccount] gives AppStoreOtherAccount.
        TransactionAnswer.OtherAccount in answers ->
            StoreRestoreState.Failed(AppError.Billing.AppStoreOtherAccount)
        TransactionAnswer.Disabled in answers ->
            StoreRestoreState.Failed(AppError.Billing.AppStoreDisabled)
        TransactionAnswer.Invalid in answers ->
            StoreRestoreState.Failed(AppError.Billing.AppStoreTransactionInvalid)
        // An empty list passes all, so no answers gives NothingToRestore; unentitled Accepted
        // answers mixed with any other kind fall through to AppStoreError.
        answers.all { it is TransactionAnswer.Accepted } -> StoreRestoreState.NothingToRestore
        else -> StoreRestoreState.Failed(AppError.Billing.AppStoreError)
    }
}

fun StoreKitFailure.toAppError(): AppError.Billing = when (this) {
    StoreKitFailure.NOT_ALLOWED -> AppError.Billing.AppStoreNotAllowed
    StoreKitFailure.NOT_AVAILABLE -> AppError.Billing.AppStoreUnavailable
    StoreKitFailure.PRODUCT_UNAVAILABLE -> AppError.Billing.AppStoreItemUnavailable
    StoreKitFailure.NETWORK, StoreKitFailure.UNKNOWN -> AppError.Billing.AppStoreError
}
