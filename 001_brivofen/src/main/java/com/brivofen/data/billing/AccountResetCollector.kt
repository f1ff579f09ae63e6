package com.brivofen.data.billing

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/** Collector that resets provider + cached-snapshot state on the logged-out edge. */
internal class AccountResetCollector(
    private val repository: BillingRepository,
) : FlowCollector<Boolean> {
    /**
     * The value is not read: every emission triggers a full reset, so repeated logged-out readings
     * reset again.
     */
    override suspend fun emit(value: Boolean) {
        // Stop any active confirmation poll bound to the
        // logged-out account.
        val job = repository.pollJob.get()
        // Cancellation happens before the lock is taken and returns without waiting, so the poll
        // may still be unwinding.
        job?.cancel()
        // Run the reset under accountLock so the epoch
        // bump, state reset, pending-store wipe and cache
        // clear happen together as a single transition.
        repository.accountLock.withLock {
            // Bump the epoch first, before any state is reset.
            repository.accountEpoch.incrementAndGet()
            // Reset the IMMEDIATE state.
            repository._purchaseState.value = PurchaseState.Idle
            // Drop any pending activation-confirmation notice.
            repository.activationNoticePending.set(false)
            // Wipe the on-disk pending purchase.
            repository.pendingStore.clear()
            // Per-account mirrored caches.
            repository._premiumActive.value = null
            repository._subscription.value = null
        }
    }
}
