package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class BillingRepository(
    private val api: VpnApi,
    private val deviceManager: DeviceManager,
    private val store: PreferencesStore,
    private val appEvents: AppEvents,
    private val sessionTokenProvider: SessionTokenProvider,
    private val appScope: CoroutineScope,
) {
    companion object {
        val UNAVAILABLE_MARK_TTL = 10.minutes
    }

    internal val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    internal val pollJob = AtomicReference<Job?>(null)

    private val unavailability = MutableStateFlow<Map<PaymentOption, Instant>>(emptyMap())

    /**
     * Runs one checkout for [first]. After an idempotency conflict it retries once with a
     * fresh purchase key; when a checkout is already in progress it waits briefly and
     * retries once. Returns null when the fresh purchase could not be saved for the account.
     */
    private suspend fun submit(epoch: Int, first: PendingPurchase): Submission? {
        var pending = first
        var result = checkoutOnce(pending)
        val error = result.exceptionOrNull()
        if (error is AppError.Billing.IdempotencyConflict) {
            pending = newPendingPurchase(
                pending.planId, pending.buyerEmail,
                pending.baselinePremiumUntilEpochSeconds, pending.provider, pending.paymentMethod,
            )
            // The retry must use a key that is already saved for the account. If saving fails, no
            // second checkout is sent.
            if (!saveForAccount(epoch, pending)) return null
            result = checkoutOnce(pending)
        } else if (error is AppError.Billing.CheckoutInProgress) {
            // Waits 2.5 seconds, then retries once with the same purchase key.
            delay(2500L)
            result = checkoutOnce(pending)
        }
        return Submission(pending, result)
    }

    /**
     * When the chosen option was refused, marks it unavailable for a while and reroutes to
     * its fallback, unless the invoice may still be payable or the fallback is itself
     * marked unavailable.
     */
    private suspend fun afterOptionRefusal(
        epoch: Int,
        option: PaymentOption,
        sent: Submission,
        invoiceMayBePayable: Boolean,
    ): Submission? {
        val refusal = sent.result.exceptionOrNull() as? AppError.Billing ?: return sent
        if (!isOptionRefusal(refusal)) return sent

        markUnavailable(option, refusal)

        val fallback = when {
            option.refusalFallback == null -> null
            invoiceMayBePayable -> null
            // Skip fallbacks that are already marked unavailable.
            option.refusalFallback in unavailability.value -> null
            else -> option.refusalFallback
        }
        return if (fallback == null) sent else rerouteAfterRefusal(epoch, sent.pending, fallback)
    }

    /**
     * Starts a new attempt on [fallback] for the refused purchase's plan. Returns null when
     * the rerouted purchase could not be saved for the account.
     */
    private suspend fun rerouteAfterRefusal(
        epoch: Int,
        refused: PendingPurchase,
        fallback: PaymentOption,
    ): Submission? {
        val rerouted = newPendingPurchase(
            refused.planId,
            refused.buyerEmail,
            refused.baselinePremiumUntilEpochSeconds,
            fallback.providerWire,
            fallback.methodWire,
        )
        // The new purchase keeps the refused plan, buyer email and baseline and changes only the
        // provider and method. If it cannot be saved, nothing is submitted.
        if (!saveForAccount(epoch, rerouted)) return null
        return submit(epoch, rerouted)
    }

    private fun markUnavailable(option: PaymentOption, refusal: AppError.Billing) {
        // A provider outage rules out every option of that provider; any other refusal
        // rules out only the chosen option, and only if it sends a selection.
        val entries = if (refusal == AppError.Billing.ProviderUnavailable) {
            // The null check keeps an option without a provider from matching every other option
            // without a provider.
            PaymentOption.entries.filter { it.provider != null && it.provider == option.provider }
        } else {
            listOf(option).filter { it.sendsSelection }
        }
        if (entries.isEmpty()) return
        // A mark made at 12:00 lapses at 12:10, with UNAVAILABLE_MARK_TTL of 10 minutes.
        val lapsesAt = Clock.System.now() + UNAVAILABLE_MARK_TTL
        // A later mark replaces any earlier one for the same option. Options not in entries keep
        // their marks.
        unavailability.update { marks -> marks + entries.associateWith { lapsesAt } }

        // Removes only marks still carrying this lapsesAt. If the option was marked again
        // meanwhile, its later time survives this cleanup, so a re-mark is never cut short.
        appScope.launch {
            delay(UNAVAILABLE_MARK_TTL)
            unavailability.update { marks -> marks.filterValues { it != lapsesAt } }
        }
    }

    /**
     * Finishes a successful checkout: activates right away, or saves the issued purchase
     * and publishes that payment is awaited.
     */
    private suspend fun completeCheckout(
        epoch: Int,
        pending: PendingPurchase,
        outcome: CheckoutOutcome,
    ): Result<CheckoutOutcome> {
        if (outcome.activatedImmediately) {
            finalizeActivation(epoch)
            return Result.success(outcome)
        }
        return if (saveForAccount(
                epoch,
                issuedWith(pending, outcome),
                PurchaseState.AwaitingPayment(outcome.paymentUrl),
            )
        ) {
            Result.success(outcome)
        } else {
            // The issued purchase could not be saved for this account, so the result comes from
            // accountChanged().
            accountChanged()
        }
    }

    private fun startPollingIfNeeded() {
        val current = pollJob.get()
        if (current?.isActive == true) return
        // The job is created lazily so that only the caller that wins the swap below ever runs it.
        val job = appScope.launch(start = CoroutineStart.LAZY) { pollUntilActiveOrTimeout() }
        // If another caller installed a job since the read above, this one is cancelled before it
        // starts. Polling then never runs twice, and only the winner publishes Polling.
        if (pollJob.compareAndSet(current, job)) {
            _purchaseState.value = PurchaseState.Polling
            job.start()
        } else {
            job.cancel()
        }
    }

}
