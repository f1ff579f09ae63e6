package com.brivofen.data.billing

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.auth.AuthRepository
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the subscription cache and the single-writer contract for it: every path that mutates
 * `_subscription` runs inside `accountLock.withLock {}`.
 */
class BillingRepository(
    private val api: BillingApi,
    private val pendingStore: PendingPurchaseStore,
    private val authRepository: AuthRepository,
) {
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    private val _premiumActive = MutableStateFlow(false)
    private val _subscription = MutableStateFlow<SubscriptionSnapshot?>(null)
    val subscription: StateFlow<SubscriptionSnapshot?> = _subscription.asStateFlow()
    private val accountEpoch = AtomicInteger(0)
    private val accountLock = Mutex()

    /**
     * Fetches this account's subscription from the backend and — only if the account epoch observed before
     * the network call is still current once the lock is held — writes it through to the cache. A stale
     * fetch returns its fetched value to the caller but does NOT touch shared state.
     */
    private suspend fun fetchSubscriptionFromNetwork(): Result<SubscriptionInfo> {
        // Read before the network call, so a fetch that spans an epoch change is still returned to
        // the caller but never committed.
        val observedEpoch = accountEpoch.get()
        val fetched = runCatching {
            val connectivity = api.getSubscription()
            // Error statuses are read as text and mapped to an exception instead of being decoded
            // as a subscription.
            if (!connectivity.status.isSuccess()) {
                val body = connectivity.bodyAsText()
                throw ErrorMapper.fromApiResponse(
                    connectivity.status.value,
                    body,
                    connectivity.headers["Retry-After"],
                )
            }
            connectivity.body<BillingSubscriptionResponse>()
        }.mapCatching { response ->
            response.data?.toDomain() ?: error("Subscription response has no data")
        }
        fetched.exceptionOrNull()?.let { thrown ->
            // Never swallow a CancellationException here, even though runCatching would wrap it as a Failure.
            if (thrown is CancellationException) throw thrown
        }
        // A failure leaves the cache and the premium flag unchanged.
        if (fetched.isSuccess) {
            commitSubscription(fetched.getOrThrow(), observedEpoch)
        }
        return fetched
    }

    /**
     * Adopts a subscription into the cache under the account lock, but ONLY if [epoch] still matches.
     */
    private suspend fun commitSubscription(info: SubscriptionInfo, epoch: Int) {
        accountLock.withLock {
            // Compared under the lock, so no other lock holder can change the epoch between this
            // check and the two writes. On a mismatch the value is dropped without error.
            if (accountEpoch.get() == epoch) {
                _subscription.value = SubscriptionSnapshot(info, TimeSource.Monotonic.markNow(), null)
                // A missing subscription counts as not premium.
                _premiumActive.value = info.subscription?.isPremiumActive ?: false
            }
        }
    }

    /**
     * Under the account lock: returns null when signed out; otherwise marks checkout as started and
     * captures the current epoch, the pending purchase and the cached subscription.
     */
    private suspend fun beginAttempt(): Triple<Int, PendingPurchase?, SubscriptionSnapshot?>? {
        return accountLock.withLock {
            if (!authRepository.isLoggedIn.value) {
                // When signed out, the purchase state is left as it was and the caller gets null.
                return@withLock null
            }
            _purchaseState.value = PurchaseState.CheckingOut
            val epoch = accountEpoch.get()
            // The epoch, the pending purchase and the cached snapshot are read in one lock hold,
            // so all three describe the same account state.
            Triple(epoch, pendingStore.get(), _subscription.value)
        }
    }
}
