package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AuthRepository
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal class BillingRepository(
    private val authRepository: AuthRepository,
    private val pendingStore: PendingPurchaseStore,
) {
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    /** Инкремент при каждой смене аккаунта/выходе — задачи сверяют его, чтобы не писать чужой state. */
    private val accountEpoch = AtomicInteger(0)

    /** Сериализует работу с эпохой аккаунта и pending-покупкой. */
    private val accountLock = Mutex()

    private suspend fun pollUntilActiveOrTimeout() {
        // Epoch and pending purchase are read under one lock so they belong to the same account.
        val (epoch, pending) = accountLock.withLock {
            val e = accountEpoch.get()
            val p = pendingStore.get()
            e to p
        }
        if (pending == null) {
            _purchaseState.value = PurchaseState.Idle
            return
        }
        // Checks every 2.5 s for at most 90 s, about 36 checks. A timeout yields null, which
        // counts as not activated.
        val activated = withTimeoutOrNull(POLL_MAX_MS) {
            while (!isActivatedNow(pending)) {
                delay(POLL_INTERVAL_MS)
            }
            true
        } == true
        if (activated) {
            finalizeActivation(epoch)
        } else {
            // Write Processing only if the account epoch is unchanged since the snapshot, so a
            // timed-out poll never overwrites another account's state.
            accountLock.withLock {
                if (accountEpoch.get() == epoch) {
                    _purchaseState.value = PurchaseState.Processing
                }
            }
        }
    }

    private suspend fun isActivatedNow(pending: PendingPurchase): Boolean {
        // A failed fetch counts as not yet active, so polling continues.
        val response = fetchSubscription().getOrNull() ?: return false
        return activatedAgainst(response.subscription, pending.baselinePremiumUntilEpochSeconds)
    }

    private fun activatedAgainst(
        subscription: BillingSubscription?,
        baselinePremiumUntil: Long?,
    ): Boolean {
        if (subscription?.isPremiumActive != true) return false
        // With no baseline, any active premium counts. Otherwise the expiry must differ from the
        // one recorded before purchase, so an older subscription does not pass.
        return baselinePremiumUntil == null || subscription.premiumUntilEpochSeconds != baselinePremiumUntil
    }

    /** Purchase reached the payment gateway: it has an invoice or a payment URL. */
    private fun PendingPurchase.reachedGateway(): Boolean = invoiceId != null || paymentUrl != null

    private suspend fun fetchSubscription(): Result<SubscriptionInfo> {
        if (authRepository.isScoped.value) return Result.failure(AppError.Auth.ScopedTokenForbidden)
        if (!authRepository.isLoggedIn.value) return Result.failure(AppError.Auth.Unauthorized)
        return fetchSubscriptionFromNetwork()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_500L

        /** Общий бюджет поллинга. */
        const val POLL_MAX_MS = 90_000L
    }
}
