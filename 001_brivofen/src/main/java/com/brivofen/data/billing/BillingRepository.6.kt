package com.brivofen.data.billing

import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BillingRepository(
    private val store: SecureCredentialStore,
    private val api: BillingApi,
) {

    private val pendingStore = PendingPurchaseStore(store)
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    /** Serializes resume runs. */
    private val resumeMutex = Mutex()

    /** Account generation; work started for an older value is dropped. */
    private val accountEpoch = AtomicInteger()
    /** Guards account-bound reads and writes of the pending purchase. */
    private val accountLock = Mutex()

    /**
     * Resumes or discards a purchase left pending by an earlier run: finalizes it when the
     * account already shows the activation, marks it as processing while it is still inside
     * its resume window, and clears it once that window has passed.
     */
    suspend fun resumePendingIfAny() {
        resumeMutex.withLock {
        // Epoch and record are read together, so every later write can check the account has not
        // changed since this record was loaded.
        val (bindingEpoch, current) = accountLock.withLock { accountEpoch.get() to pendingStore.get() }
        if (current != null) {
            // Window expiry keys off when the token was issued, falling back to when the
            // pending record was created.
            val ageSec = Clock.System.now().epochSeconds -
                (current.issuedAtEpochSeconds ?: current.createdAtEpochSeconds)
            // Strict comparison: with a 3600 s window, an age of exactly 3600 s is still resumable
            // and 3601 s is expired.
            val expired = ageSec > resumeWindow(current).inWholeSeconds
            if (current.reachedGateway) {
                // The purchase reached the gateway: check whether the account already shows it.
                val read = getSubscription()
                // A failed read gives null, which counts as not activated, so the branches below
                // still apply.
                val now = read.getOrNull()
                if (now?.subscription.activatedAgainst(current.baselinePremiumUntilEpochSeconds)) {
                    finalizeActivation(bindingEpoch)
                } else if (!expired) {
                    // Still inside the resume window: surface a recoverable processing state.
                    accountLock.withLock {
                        if (accountEpoch.get() == bindingEpoch) {
                            // Only moves from Idle, so a state set by newer purchase activity is
                            // never overwritten.
                            _purchaseState.compareAndSet(PurchaseState.Idle, PurchaseState.Processing)
                        }
                    }
                } else if (read.isSuccess) {
                    // The backend answered without the activation: drop the expired purchase.
                    accountLock.withLock { if (accountEpoch.get() == bindingEpoch) pendingStore.clear() }
                }
                // Backend unreachable: keep the token; a retry is still worth having.
            } else if (expired) {
                // Without the gateway flag there is no account activation to look for, so only the
                // age decides.
                accountLock.withLock { if (accountEpoch.get() == bindingEpoch) pendingStore.clear() }
            }
        }
        }
    }
}
