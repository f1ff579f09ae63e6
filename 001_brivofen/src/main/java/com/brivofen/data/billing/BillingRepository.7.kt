package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.withRetry
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BillingRepository(
    private val api: BillingApi,
    private val pendingStore: PendingPurchaseStore,
) {

    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    private val pollJob = AtomicReference<Job?>(null)

    /**
     * compareAndSet in consumeActivationNotice lets only one caller see true for each time this is
     * set.
     */
    private val activationNoticePending = AtomicBoolean(false)

    private val accountLock = Mutex()

    /**
     * Drop the purchase state back to [PurchaseState.Idle], cancel any
     * in-flight status poll and clear a pending activation notice. The
     * pending-purchase record stays in persistent storage; this only clears
     * the UI-visible state.
     */
    fun resetPurchaseState() {
        pollJob.get()?.cancel()
        activationNoticePending.set(false)
        _purchaseState.value = PurchaseState.Idle
    }

    /** Returns true once for a pending activation notice and clears it. */
    fun consumeActivationNotice(): Boolean =
        activationNoticePending.compareAndSet(true, false)

    /** The payment URL of the persisted in-flight checkout, if any. */
    suspend fun pendingPaymentUrl(): String? = pendingStore.get()?.paymentUrl


    /**
     * Give up on the persisted in-flight checkout. Stops the shared status poll and clears the stored pending-purchase record.
     * Safe to call when no checkout is in flight.
     */
    suspend fun abandonPendingPurchase() {
        // The poll is cancelled before waiting on accountLock, so it is stopped even while another
        // holder keeps the lock.
        pollJob.get()?.cancel()
        // Clearing the stored record and resetting the state happen together under accountLock.
        accountLock.withLock {
            pendingStore.clear()
            _purchaseState.value = PurchaseState.Idle
        }
    }

    /**
     * One idempotent checkout attempt, sent with the pending purchase's idempotency key.
     * Non-success statuses are mapped through [ErrorMapper] into a failed result.
     * On success the response is mapped to a [CheckoutOutcome]:
     *   - status "active"  → the subscription is already active.
     *   - 201 Created      → the server created a fresh invoice.
     */
    private suspend fun checkoutOnce(pending: PendingPurchase): Result<CheckoutOutcome> {
        // Only one attempt is made here; a repeated checkout for the same pending purchase resends
        // its stored idempotency key.
        return withRetry(maxAttempts = 1) {
            val result = runCatching {
                val response: HttpResponse = api.checkout(
                    CheckoutRequest(
                        plan = pending.planId,
                        email = pending.buyerEmail,
                        provider = pending.provider,
                        paymentMethod = pending.paymentMethod,
                    ),
                    idempotencyKey = pending.idempotencyKey,
                )
                // This throw lands inside runCatching, so a non-success status comes back as a
                // failed Result rather than an exception.
                if (!response.status.isSuccess()) {
                    throw ErrorMapper.fromApiResponse(
                        statusCode = response.status.value,
                        body = response.bodyAsText(),
                        retryAfter = response.headers["Retry-After"],
                    )
                }
                // A success response without data becomes an IllegalStateException failure through
                // error().
                val data = response.body<BillingCheckoutResponse>().data
                    ?: error("Checkout response has no data")
                // HTTP 201 marks a freshly created invoice; a 200 means it was not newly created.
                CheckoutOutcome(
                    invoiceId = data.invoiceId,
                    paymentUrl = data.paymentUrl,
                    activated = data.status.equals("active", ignoreCase = true),
                    freshInvoice = response.status == HttpStatusCode.Created,
                )
            }
            // A checkout that carries a provider/payment-method selection and is
            // rejected as an invalid request is reported as ProviderUnavailable.
            result.recoverCatching { e ->
                if (e is AppError.Billing.InvalidRequest && pending.carriesSelection) {
                    // Throwing inside recoverCatching turns the InvalidRequest into a failed
                    // Result carrying ProviderUnavailable instead of escaping.
                    throw AppError.Billing.ProviderUnavailable
                }
                // Every other failure is rethrown, so the Result keeps its original error.
                throw e
            }
        }
    }
}
