package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BillingRepository(
    private val pendingStore: PendingPurchaseStore,
) {
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    private val _subscription = MutableStateFlow<SubscriptionSnapshot?>(null)

    // Identifies the current account; epoch-guarded writes land only while it is unchanged.
    private val accountEpoch = AtomicInteger()

    private val accountLock = Mutex()

    private suspend fun baselineSnapshot(epoch: Int, held: SubscriptionSnapshot?): Result<SubscriptionSnapshot> {
        // A held snapshot younger than BASELINE_MAX_AGE is returned without a fetch and without an
        // epoch check.
        if (held != null && held.fetchedAt.elapsedNow() < BASELINE_MAX_AGE) {
            return Result.success(held)
        }
        // The fetch runs without holding accountLock; the epoch is checked only afterwards, so an
        // account switch during the fetch is still caught.
        val fresh = getSubscription()
        val readError = fresh.exceptionOrNull()
        // Read the flow only if it still belongs to this epoch.
        val committed = accountLock.withLock {
            if (accountEpoch.get() == epoch) _subscription.value else null
        }
        // A read error wins; otherwise a missing snapshot for this epoch means the account changed.
        return when {
            readError != null -> Result.failure(readError)
            committed != null -> Result.success(committed)
            else -> Result.failure(AppError.Auth.Unauthorized)
        }
    }

    // Runs the write under accountLock only if the epoch is still current; returns whether it ran.
    private suspend inline fun forAccount(epoch: Int, write: () -> Unit): Boolean = accountLock.withLock {
        // The epoch check and the write share one lock hold, so an account switch cannot land
        // between them.
        val current = accountEpoch.get() == epoch
        if (current) write()
        current
    }

    // Saves the pending purchase and publishes the optional state, only for the still-current account.
    private suspend fun saveForAccount(
        epoch: Int,
        pending: PendingPurchase,
        publish: PurchaseState? = null,
    ): Boolean = forAccount(epoch) {
        pendingStore.save(pending)
        if (publish != null) {
            _purchaseState.value = publish
        }
    }

    // Drops an in-flight checkout and reports the account change as unauthorized.
    private fun accountChanged(): Result<Nothing> {
        // compareAndSet resets only CheckingOut and leaves every other state as is. This runs
        // without accountLock.
        _purchaseState.compareAndSet(PurchaseState.CheckingOut, PurchaseState.Idle)
        return Result.failure(AppError.Auth.Unauthorized)
    }

    /**
     * Publishes Failed only for the current account, so a late failure from an old account cannot
     * overwrite the new account's state.
     */
    private suspend fun failForAccount(epoch: Int, error: AppError) {
        accountLock.withLock {
            if (accountEpoch.get() == epoch) {
                _purchaseState.value = PurchaseState.Failed(error)
            } else {
                // The account changed: only undo a checkout still in flight.
                _purchaseState.compareAndSet(PurchaseState.CheckingOut, PurchaseState.Idle)
            }
        }
    }

    companion object {
        // Held-snapshot reuse before the baseline is re-read: time since the snapshot
        // was fetched.
        val BASELINE_MAX_AGE: Duration = TargetNamedSetter.EDGE_BASELINE_MAX_AGE
    }
}
