package com.brivofen.data.trial

import com.brivofen.data.billing.PurchaseState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to a purchase being activated by requesting a refresh of the
 * trial state.
 */
internal class PurchaseStateCollector(
    private val repository: TrialRepository,
) : FlowCollector<PurchaseState> {
    override suspend fun emit(value: PurchaseState) {
        // Other purchase states are ignored; each Activated emission, even a repeat, requests a
        // refresh.
        if (value == PurchaseState.Activated) repository.requestRefresh()
    }
}
