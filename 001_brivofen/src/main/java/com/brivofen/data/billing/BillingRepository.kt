package com.brivofen.data.billing

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.network.withRetry
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonElement

/**
 * Holds purchase flow state, premium and subscription snapshots, and payment option availability.
 * Session changes are collected in appScope.
 */
class BillingRepository(
    private val api: BillingApi,
    private val publicApi: BillingPublicApi,
    private val pendingStore: PendingPurchaseStore,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope
) {
    /**
     * Starts Idle and is exposed only read-only through purchaseState.
     */
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    val purchaseState: StateFlow<PurchaseState> = _purchaseState.asStateFlow()

    /** The currently running status-polling job, if any. */
    private val pollJob = AtomicReference<Job?>(null)

    /** Single-flight gate for checkout. */
    private val checkoutMutex = Mutex()

    /** Single-flight gate for resuming a stored pending purchase. */
    private val resumeMutex = Mutex()

    /** Payment options marked unavailable, with the time each mark was set. */
    private val unavailability = MutableStateFlow<Map<PaymentOption, Instant>>(emptyMap())

    /** Payment options to hide from a payment picker right now. */
    val unavailablePaymentOptions: StateFlow<Set<PaymentOption>> =
        unavailability
            .map { marks -> marks.keys }
            .stateIn(appScope, SharingStarted.Eagerly, emptySet())

    /** Set when a purchase activation notice is still to be shown. */
    internal val activationNoticePending = AtomicBoolean(false)

    /** Premium flag: null until known, then the last known answer. */
    private val _premiumActive = MutableStateFlow<Boolean?>(null)
    val premiumActive: StateFlow<Boolean?> = _premiumActive.asStateFlow()

    /** Subscription snapshot; null until known. */
    private val _subscription = MutableStateFlow<SubscriptionSnapshot?>(null)
    val subscription: StateFlow<SubscriptionSnapshot?> = _subscription.asStateFlow()

    /** Account generation counter. */
    private val accountEpoch = AtomicInteger(0)

    /** Guards account-scoped state changes. */
    private val accountLock = Mutex()

    init {
        // Reacts to session changes once a session has been authenticated.
        appScope.launch {
            // Nothing here runs until a session has been authenticated once. After that,
            // Authenticated events and a settle with no credentials are ignored, so only the other
            // settles act.
            authRepository.sessionLifecycle
                .dropWhile { it !is SessionLifecycle.Authenticated }
                .filterNot { it is SessionLifecycle.Authenticated || (it is SessionLifecycle.Settled && it.stage == SessionStage.NoCredentials) }
                .collect { lifecycle ->
                    if (lifecycle !is SessionLifecycle.Settled) return@collect
                    // Same account, or a record without an owner yet: keep the pending record.
                    val pendingOwner = pendingStore.accountId
                    // A null owner counts as the same account, so an ownerless pending record
                    // survives any settle.
                    if (pendingOwner == null || lifecycle.account?.id == pendingOwner) {
                        val current = _purchaseState.value
                        // Only these two states become a delayed-delivery outcome. Any other state
                        // is left as it is.
                        if (current is PurchaseState.NeedsCheckout || current is PurchaseState.Activated) {
                            setTerminal(
                                PurchaseState.NoPaymentOutcome(
                                    transactionIdentifier = current.transactionHandle(),
                                    title = Strings.paymentDeliveryDelayedTitle,
                                    body = Strings.paymentDeliveryDelayedBody,
                                    caption = Strings.NO_PAYMENT_CAPTION,
                                    accountChanged = false
                                )
                            )
                            // Passes the state as setTerminal left it, not the earlier current
                            // value.
                            mark(_purchaseState.value)
                            // getAndSet(null) lets only one caller take and cancel the job. A
                            // non-terminal settle leaves polling running.
                            if (lifecycle is SessionLifecycle.Settled.Terminal) pollJob.getAndSet(null)?.cancel()
                        }
                        // Skips the account-change branch below, which would clear the pending
                        // record.
                        return@collect
                    }
                    // Account changed: drop the pending record and reset the purchase state.
                    pendingStore.clear()
                    // Read before the reset so the outcome still carries the transaction handle of
                    // the purchase being dropped.
                    val current = _purchaseState.value
                    _purchaseState.value = PurchaseState.Idle
                    setTerminal(
                        PurchaseState.NoPaymentOutcome(
                            transactionIdentifier = current.transactionHandle(),
                            title = Strings.SIGNED_OUT_TITLE,
                            body = Strings.PAYMENT_DELIVERY_PENDING_BODY,
                            caption = Strings.SIGNED_OUT_CAPTION,
                            accountChanged = true
                        )
                    )
                    // A terminal session also stops any running poll.
                    if (lifecycle is SessionLifecycle.Settled.Terminal) {
                        pendingStore.clear()
                        // Same single-taker cancel as above, so the job reference ends up null
                        // either way.
                        pollJob.getAndSet(null)?.cancel()
                    }
                }
        }
    }

    /**
     * Fetches the subscription catalog from the public API, with retry.
     * The envelope's `data` is parsed by [normalizePlans].
     */
    suspend fun getPlans(): Result<List<BillingPlan>> = withRetry {
        runCatching {
            val response: HttpResponse = publicApi.getPlans()
            if (!response.status.isSuccess()) {
                // A non-2xx status becomes an exception carrying the body and the Retry-After
                // header. runCatching turns it into a failed Result.
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"]
                )
            }
            val envelope: BillingPlansResponse = response.body()
            // A successful envelope without data is a failure, not an empty catalog.
            val data = envelope.data
                ?: throw IllegalStateException("Plans response has no data")
            normalizePlans(data)
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2500L
        /**
         * 90 000 ms at 2 500 ms per interval is 36 intervals.
         */
        const val POLL_TIMEOUT_MS = 90000L
        const val IN_FLIGHT_RETRY_DELAY_MS = 2500L
        /**
         * A one-hour mark checked every minute spans 60 rechecks.
         */
        val UNAVAILABLE_MARK_TTL: Duration = 1.toDuration(DurationUnit.HOURS)
        val MARK_RECHECK_INTERVAL: Duration = 1.toDuration(DurationUnit.MINUTES)
        val BASELINE_MAX_AGE: Duration = 60.toDuration(DurationUnit.SECONDS)
        const val STATUS_ACTIVE = "active"
        const val PLANS_FIELD = "plans"
    }
}
