package com.brivofen.data.billing

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class AccountResetCollector(
    private val repository: BillingRepository,
) : FlowCollector<Boolean> {
    /**
     * The emitted value is ignored; every emission, true or false, triggers a full reset.
     */
    override suspend fun emit(value: Boolean) {
        // Cancel the running poll before resetting.
        repository.pollJob.get()?.cancel()
        repository.accountLock.withLock {
            // Both epochs advance while accountLock is held, together with every state reset
            // below.
            repository.accountEpoch.incrementAndGet()
            repository.storeEpoch.incrementAndGet()
            repository._purchaseState.value = PurchaseState.Idle
            repository._purchaseSource.value = PurchaseSource.EXTERNAL
            // A pending activation notice must not surface for the old account.
            repository.activationNoticePending.set(false)
            // Drop the pending store purchases buffered for the old account.
            repository.pendingStore.clear()
            // In-memory Premium state is account-scoped; it is recomputed for the new account.
            repository._premiumActive.value = null
            repository._subscription.value = null
        }
    }
}
