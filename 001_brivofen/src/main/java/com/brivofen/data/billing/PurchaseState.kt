package com.brivofen.data.billing

import com.brivofen.core.error.AppError

/**
 * Lifecycle of one purchase attempt, from [Idle] through checkout, payment and processing
 * to [Activated] or [Failed].
 */
sealed interface PurchaseState {
    data object Idle : PurchaseState
    data object CheckingOut : PurchaseState
    data class AwaitingPayment(val paymentUrl: String) : PurchaseState
    data object Polling : PurchaseState
    data object Processing : PurchaseState
    data object Activated : PurchaseState
    /**
     * The error may be null, so a failure carrying no AppError must still be handled.
     */
    data class Failed(val error: AppError?) : PurchaseState
}
