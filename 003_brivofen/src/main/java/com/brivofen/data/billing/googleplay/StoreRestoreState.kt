/*
 * Models a store restore's progress as a closed set of states, and only Failed carries a billing
 * error.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError

sealed interface StoreRestoreState {
    data object Idle : StoreRestoreState
    data object Restoring : StoreRestoreState
    data object Restored : StoreRestoreState
    data object NothingToRestore : StoreRestoreState
    data class Failed(val error: AppError.Billing) : StoreRestoreState
}
