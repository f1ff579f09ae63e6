package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(kotlin.time.ExperimentalTime::class)
class BillingRepository(
    private val pendingStore: PendingPurchaseStore,
    private val appScope: CoroutineScope,
) {
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    private val pollJob = AtomicReference<Job?>(null)

    /** Payment options marked unavailable, mapped to the instant each mark lapses. */
    private val unavailability = MutableStateFlow<Map<PaymentOption, Instant>>(emptyMap())

    private val accountLock = Mutex()

    /** Runs the checkout; if it reports a checkout still in progress, waits and tries once more. */
    private suspend fun replay(pending: PendingPurchase): Result<CheckoutOutcome> {
        val first = checkoutOnce(pending)
        // Only CheckoutInProgress earns the single retry. Success and every other failure return
        // the first result, and the second attempt's result is returned whatever it is.
        if (first.exceptionOrNull() !is AppError.Billing.CheckoutInProgress) return first
        delay(2500L)
        return checkoutOnce(pending)
    }

    /** Drops unavailability marks that have already lapsed. */
    fun refreshPaymentAvailability() {
        val now = Clock.System.now()
        // Marks lapsing exactly now are dropped too.
        unavailability.update { marks -> marks.filterValues { lapsesAt -> lapsesAt > now } }
    }

    fun onPaymentPageClosed() {
        val value = _purchaseState.value
        // Polling starts in every state except Failed and Activated, including Idle.
        if (value !is PurchaseState.Failed && value != PurchaseState.Activated) {
            startPollingIfNeeded()
        }
    }

    fun onPaymentRedirect(success: Boolean) {
        if (success) {
            startPollingIfNeeded()
        } else {
            pollJob.get()?.cancel()
            _purchaseState.value = PurchaseState.Failed(null)
            appScope.launch {
                // Clearing runs on appScope, so this non-suspending callback can return at once.
                // It holds accountLock so it never overlaps other holders of the lock.
                accountLock.withLock { pendingStore.clear() }
            }
        }
    }
}
