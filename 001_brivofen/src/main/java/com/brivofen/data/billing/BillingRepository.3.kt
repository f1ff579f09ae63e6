package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BillingRepository {
    private val checkoutMutex = Mutex()
    private val _subscription = MutableStateFlow(emptySnapshot())
    val subscription: StateFlow<SubscriptionSnapshot> = _subscription.asStateFlow()

    suspend fun checkout(
        planId: String,
        buyerEmail: String?,
        option: PaymentOption
    ): Result<CheckoutOutcome> {
        // Checkouts are serialized so two attempts cannot each build and save their own pending
        // purchase.
        return checkoutMutex.withLock {
            val (epoch, stored, held) = beginAttempt() ?: return Result.failure(AppError.Auth.Unauthorized)
            refreshPaymentAvailability()
            val normalizedEmail = normalizedContact(buyerEmail)
            // A stored purchase is reused only for the same plan, normalized email and option, and
            // only while its link is not dead for good.
            val resumable = stored
                ?.takeIf { it.planId == planId && normalizedContact(it.buyerEmail) == normalizedEmail && sentAs(it, option) }
                ?.takeUnless(::linkIsDeadForGood)
                ?.copy(buyerEmail = normalizedEmail)
            val pending = when {
                // A stored purchase that already reached the gateway is resubmitted as is,
                // without fetching a new baseline.
                resumable != null && resumable.reachedGateway -> resumable
                else -> {
                    val baseline = baselineSnapshot(epoch, held).getOrElse { baselineFailure ->
                        failForAccount(epoch, baselineFailure.toAppError())
                        return Result.failure(baselineFailure)
                    }
                    // Stays null unless the current premium is active.
                    val baselineUntil = baseline.info.subscription
                        ?.takeIf { it.isPremiumActive() }
                        ?.premiumUntilEpochSeconds
                    (resumable?.copy(baselineUntilEpochSeconds = baselineUntil)
                        ?: newPendingPurchase(
                            planId = planId,
                            buyerEmail = normalizedEmail,
                            baselineUntilEpochSeconds = baselineUntil,
                            provider = option.providerWire,
                            method = option.methodWire
                        ))
                }
            }
            // The purchase is saved only when it differs from the stored one; a failed save means
            // the account changed since this attempt began, so checkout stops.
            if (pending != stored && !saveForAccount(epoch, pending)) return accountChanged()
            // Read before submitting, so the refusal handling sees whether this request was a
            // resubmission of one that had already reached the gateway.
            val requestReachedGateway = pending.reachedGateway
            val submission = submit(epoch, pending) ?: return accountChanged()
            val finalSubmission = afterOptionRefusal(epoch, option, submission, requestReachedGateway) ?: return accountChanged()
            val result = finalSubmission.result.getOrElse { checkoutFailure ->
                failForAccount(epoch, checkoutFailure.toAppError())
                return Result.failure(checkoutFailure)
            }
            completeCheckout(epoch, finalSubmission.pending, result)
        }
    }
}
