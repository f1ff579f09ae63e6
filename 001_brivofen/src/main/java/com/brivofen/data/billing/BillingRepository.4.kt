package com.brivofen.data.billing

import android.os.SystemClock
import com.brivofen.core.error.AppError
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The returnToPayment flow replays a pending checkout and records the payment link under the
// checkout and account locks.
//
// Members declared in other parts and used here:
// companion val UNAVAILABLE_MARK_TTL: Duration
// companion val MARK_RECHECK_INTERVAL: Duration
// companion val BASELINE_MAX_AGE: Duration
// private suspend fun replay(pending: PendingPurchase): Result<CheckoutOutcome>
// private fun markUnavailable(option: PaymentOption, refusal: AppError.Billing)
// private val PendingPurchase.reachedGateway: Boolean
// private fun PendingPurchase.issuedWith(outcome: CheckoutOutcome): PendingPurchase
// private val AppError.Billing.isOptionRefusal: Boolean
class BillingRepository(
    private val api: BillingApi,
    private val pendingStore: PendingPurchaseStore,
    private val optionMarks: PaymentOptionMarks = PaymentOptionMarks.None,
    private val catalogCache: CatalogCache = CatalogCache.None,
    private val outbox: CheckoutOutbox = CheckoutOutbox.None,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val useOutbox: Boolean = true,
    epoch: AtomicInteger? = null,
) {
    // Keeps two replays of the same pending checkout from overlapping.
    private val checkoutMutex = Mutex()

    private val accountEpoch: AtomicInteger = epoch ?: AtomicInteger()

    private val accountLock = Mutex()

    suspend fun returnToPayment(): String? =
        checkoutMutex.withLock {
            // Epoch and pending record are read together so the later check can tell whether the
            // account changed while the replay ran outside accountLock.
            val (epoch, pendingPurchase) =
                accountLock.withLock { accountEpoch.get() to pendingStore.get() }

            val storedUrl = pendingPurchase?.paymentUrl
            // Only a short-lived link that reached the gateway is replayed; otherwise the stored
            // link is returned unchanged, or null when nothing is pending.
            if (pendingPurchase == null || !pendingPurchase.linkIsShortLived || !pendingPurchase.reachedGateway) {
                return@withLock storedUrl
            }

            replay(pendingPurchase)
                .also { attempt ->
                    attempt.exceptionOrNull()?.let { error ->
                        val option = PaymentOption.fromWire(pendingPurchase.provider, pendingPurchase.paymentMethod)
                        // Only option refusals mark the option unavailable; other failures fall
                        // through to the stored link.
                        val refusal = (error as? AppError.Billing)?.takeIf { it.isOptionRefusal }
                        if (option != null && refusal != null) {
                            markUnavailable(option, refusal)
                        }
                    }
                }.getOrNull()
                ?.takeIf { !it.activatedImmediately && it.paymentUrl.isNotBlank() }
                ?.let { pendingPurchase.issuedWith(it) }
                .let { issued ->
                    accountLock.withLock {
                        // Only record the link while the account and the replayed checkout are still current.
                        if (accountEpoch.get() != epoch) return@withLock null
                        // A cleared or replaced checkout yields null, not the old link, because
                        // that link belongs to a purchase that is no longer pending.
                        if (pendingStore.get()?.idempotencyKey != pendingPurchase.idempotencyKey) return@withLock null
                        // A replay that only re-derives the same URL is not worth an edit.
                        if (issued != null && issued != pendingPurchase) {
                            pendingStore.save(issued)
                        }
                        // A failed replay, immediate activation or blank URL leaves issued null,
                        // so the stored link is returned.
                        issued?.paymentUrl ?: storedUrl
                    }
                }
        }
}
