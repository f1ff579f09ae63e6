package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.withRetry
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Holds purchase flow state, premium and subscription snapshots, and payment option availability.
 * Session changes are collected in appScope.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
class BillingRepository(
    private val api: BillingApi,
    private val publicApi: BillingPublicApi,
    internal val pendingStore: PendingPurchaseStore,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope
) {
    /**
     * Starts Idle and is exposed only read-only through purchaseState.
     */
    internal val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    val purchaseState: StateFlow<PurchaseState> = _purchaseState.asStateFlow()

    /** The currently running status-polling job, if any. */
    internal val pollJob = AtomicReference<Job?>(null)

    /** Single-flight gate for checkout. */
    private val checkoutMutex = Mutex()

    /** Single-flight gate for resuming a stored pending purchase. */
    private val resumeMutex = Mutex()

    /** Payment options marked unavailable, mapped to the instant each mark lapses. */
    private val unavailability = MutableStateFlow<Map<PaymentOption, Instant>>(emptyMap())

    /** Payment options to hide from a payment picker right now. */
    val unavailablePaymentOptions: StateFlow<Set<PaymentOption>> =
        unavailability
            .map { marks -> marks.keys }
            .stateIn(appScope, SharingStarted.Eagerly, emptySet())

    /** Set when a purchase activation notice is still to be shown. */
    internal val activationNoticePending = AtomicBoolean(false)

    /** Premium flag: null until known, then the last known answer. */
    internal val _premiumActive = MutableStateFlow<Boolean?>(null)
    val premiumActive: StateFlow<Boolean?> = _premiumActive.asStateFlow()

    /** Subscription snapshot; null until known. */
    internal val _subscription = MutableStateFlow<SubscriptionSnapshot?>(null)
    val subscription: StateFlow<SubscriptionSnapshot?> = _subscription.asStateFlow()

    /** Account generation counter. */
    internal val accountEpoch = AtomicInteger(0)

    /** Store attempt counter: a new store attempt or an account reset moves it on. */
    internal val storeEpoch = AtomicInteger(0)

    /** Where the purchase in [purchaseState] started. */
    internal val _purchaseSource = MutableStateFlow(PurchaseSource.EXTERNAL)
    val purchaseSource: StateFlow<PurchaseSource> = _purchaseSource.asStateFlow()

    /** Guards account-scoped state changes. */
    internal val accountLock = Mutex()

    init {
        // Reacts to session changes once a session has been authenticated.
        appScope.launch {
            // Nothing here runs until a session has been authenticated once. After that, every
            // end of a session (a sign-out, or the false between two accounts) resets the
            // account-bound state.
            LoggedOutFilterFlow(authRepository.sessionLifecycle.dropWhile(LoggedOutPredicate()))
                .collect(AccountResetCollector(this@BillingRepository))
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

    /**
     * Suspends, so call it from a coroutine; the outcome comes back as a Result.
     */
    suspend fun getSubscription(): Result<SubscriptionInfo> = withRetry {
        fetchSubscription()
    }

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
            val normalizedEmail = buyerEmail.normalizedContact()
            // A stored purchase is reused only for the same plan, normalized email and option, and
            // only while its link is not dead for good.
            val resumable = stored
                ?.takeIf { it.planId == planId && it.buyerEmail.normalizedContact() == normalizedEmail && it.sentAs(option) }
                ?.takeUnless { it.linkIsDeadForGood() }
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
                        ?.takeIf { it.isPremiumActive }
                        ?.premiumUntilEpochSeconds
                    (resumable?.copy(baselinePremiumUntilEpochSeconds = baselineUntil)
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

    /** Runs the checkout; if it reports a checkout still in progress, waits and tries once more. */
    private suspend fun replay(pending: PendingPurchase): Result<CheckoutOutcome> {
        val first = checkoutOnce(pending)
        // Only CheckoutInProgress earns the single retry. Success and every other failure return
        // the first result, and the second attempt's result is returned whatever it is.
        if (first.exceptionOrNull() !is AppError.Billing.CheckoutInProgress) return first
        delay(IN_FLIGHT_RETRY_DELAY_MS)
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
            val expired = ageSec > current.resumeWindow().inWholeSeconds
            if (current.reachedGateway) {
                // The purchase reached the gateway: check whether the account already shows it.
                val read = getSubscription()
                // A failed read gives null, which counts as not activated, so the branches below
                // still apply.
                val now = read.getOrNull()
                if (activatedAgainst(now?.subscription, current.baselinePremiumUntilEpochSeconds)) {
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
                        planId = pending.planId,
                        buyerEmail = pending.buyerEmail,
                        provider = pending.provider,
                        paymentMethod = pending.paymentMethod,
                    ),
                    idempotencyKey = pending.idempotencyKey,
                )
                // This throw lands inside runCatching, so a non-success status comes back as a
                // failed Result rather than an exception.
                if (!response.status.isSuccess()) {
                    throw ErrorMapper.fromApiResponse(
                        httpCode = response.status.value,
                        errorBody = response.bodyAsText(),
                        retryAfterHeader = response.headers["Retry-After"],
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
                    activatedImmediately = data.status.equals("active", ignoreCase = true),
                    newInvoice = response.status == HttpStatusCode.Created,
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
            delay(IN_FLIGHT_RETRY_DELAY_MS)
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
        if (!refusal.isOptionRefusal) return sent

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
                pending.issuedWith(outcome),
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
        val activated = withTimeoutOrNull(POLL_TIMEOUT_MS) {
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
    private val PendingPurchase.reachedGateway: Boolean get() = invoiceId != null || paymentUrl != null

    private suspend fun fetchSubscription(): Result<SubscriptionInfo> {
        if (authRepository.isScoped.value) return Result.failure(AppError.Auth.ScopedTokenForbidden)
        if (!authRepository.isLoggedIn.value) return Result.failure(AppError.Auth.Unauthorized)
        return fetchSubscriptionFromNetwork()
    }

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
                _subscription.value = SubscriptionSnapshot(info, TimeSource.Monotonic.markNow())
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

    /**
     * The epoch is checked under the lock before clearing, so a purchase from a previous account
     * never wipes the current account's pending record.
     */
    private suspend fun finalizeActivation(epoch: Int) {
        val stillOurs = accountLock.withLock {
            (accountEpoch.get() == epoch).also { if (it) pendingStore.clear() }
        }
        if (!stillOurs) return
        // The profile refresh suspends outside the lock. The account may change meanwhile, so the
        // epoch is checked again before signalling activation.
        authRepository.getUserProfile()
        accountLock.withLock {
            if (accountEpoch.get() == epoch) {
                activationNoticePending.set(true)
                _purchaseState.value = PurchaseState.Activated
            }
        }
    }

    private fun newPendingPurchase(
        planId: String,
        buyerEmail: String?,
        baselineUntilEpochSeconds: Long?,
        provider: String?,
        method: String?,
    ): PendingPurchase =
        PendingPurchase(
            planId = planId,
            idempotencyKey = Uuid.random().toString(),
            buyerEmail = buyerEmail,
            createdAtEpochSeconds = Clock.System.now().epochSeconds,
            baselinePremiumUntilEpochSeconds = baselineUntilEpochSeconds,
            provider = provider,
            paymentMethod = method,
        )

    private fun PendingPurchase.issuedWith(
        outcome: CheckoutOutcome,
    ): PendingPurchase {
        val newLink = outcome.paymentUrl.takeIf { it.isNotBlank() }
        return copy(
            invoiceId = outcome.invoiceId.takeIf { it.isNotBlank() },
            paymentUrl = newLink,
            issuedAtEpochSeconds =
                if (outcome.newInvoice) {
                    // Only a freshly issued invoice restarts the clock. A reused one keeps its
                    // first issue time, or falls back to the creation time.
                    Clock.System.now().epochSeconds
                } else {
                    issuedAtEpochSeconds ?: createdAtEpochSeconds
                },
        )
    }

    /**
     * A link that was never issued is never treated as dead. Example: issued at 1000 and now 5000
     * gives an age of 4000 seconds, which is dead only if that exceeds the resume window.
     */
    private fun PendingPurchase.linkIsDeadForGood(): Boolean {
        val issuedAt = issuedAtEpochSeconds ?: return false
        val age = Clock.System.now().epochSeconds - issuedAt
        return reachedGateway &&
            !linkIsShortLived &&
            age > resumeWindow().inWholeSeconds
    }

    private fun PendingPurchase.sentAs(
        option: PaymentOption,
    ): Boolean =
        provider == option.providerWire &&
            paymentMethod == option.methodWire

    private val PendingPurchase.carriesSelection: Boolean
        get() = provider != null || paymentMethod != null

    private val AppError.Billing.isOptionRefusal: Boolean
        get() = this == AppError.Billing.ProviderUnavailable ||
            this == AppError.Billing.PaymentMethodUnavailable

    private fun normalizePlans(data: JsonElement): List<BillingPlan> {
        // The plans may arrive as a bare array or under a "plans" key. Any other shape yields an
        // empty list.
        val array =
            when (data) {
                is JsonArray -> data
                is JsonObject -> data["plans"] as? JsonArray
                else -> null
            } ?: return emptyList()

        // Entries that fail to decode are skipped; free plans are dropped.
        return array.mapNotNull { element ->
            runCatching {
                networkJson.decodeFromJsonElement<BillingPlanDto>(
                    element,
                )
            }.getOrNull()?.toDomain()
        }.filter { it.price.amountMinor > 0L }
    }

    /** Trims the contact; a blank contact becomes null so the field is never sent empty. */
    private fun String?.normalizedContact(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /** The current account generation; store work started for an older one is dropped. */
    fun currentAccountEpoch(): Int = accountEpoch.get()

    /**
     * Opens a store purchase attempt: null when signed out; otherwise the store becomes the
     * purchase source, CheckingOut is published and the new attempt's epoch is returned.
     */
    suspend fun beginStoreAttempt(): Int? = accountLock.withLock {
        if (!authRepository.isLoggedIn.value) return@withLock null
        _purchaseSource.value = PurchaseSource.STORE
        _purchaseState.value = PurchaseState.CheckingOut
        storeEpoch.incrementAndGet()
    }

    /** Whether [epoch] is still the running store attempt. */
    fun isStoreAttemptCurrent(epoch: Int): Boolean =
        _purchaseSource.value == PurchaseSource.STORE && storeEpoch.get() == epoch

    /** Publishes [state] for the store attempt [epoch], only while it is still current. */
    suspend fun publishStorePhase(epoch: Int, state: PurchaseState) {
        accountLock.withLock { if (isStoreAttemptCurrent(epoch)) _purchaseState.value = state }
    }

    /**
     * Announces the store attempt [epoch] as activated once the profile is re-read; false when a
     * newer attempt or another account took over meanwhile.
     */
    suspend fun activateStore(epoch: Int): Boolean {
        if (!accountLock.withLock { isStoreAttemptCurrent(epoch) }) return false
        authRepository.getUserProfile()
        return accountLock.withLock {
            isStoreAttemptCurrent(epoch).also { current ->
                if (current) {
                    activationNoticePending.set(true)
                    _purchaseState.value = PurchaseState.Activated
                }
            }
        }
    }

    /** Fails the store attempt [epoch] while it is parked in Processing; returns whether it did. */
    suspend fun failStoreProcessing(epoch: Int, error: AppError.Billing): Boolean = accountLock.withLock {
        (isStoreAttemptCurrent(epoch) && _purchaseState.value == PurchaseState.Processing)
            .also { if (it) _purchaseState.value = PurchaseState.Failed(error) }
    }

    /**
     * A store epoch for a purchase confirmed outside any attempt: opened only while account
     * [accountEpoch] is still current and no purchase is under way, else null.
     */
    suspend fun idleStoreEpoch(accountEpoch: Int): Int? = accountLock.withLock {
        val state = _purchaseState.value
        val settled = state == PurchaseState.Idle || state == PurchaseState.Activated || state is PurchaseState.Failed
        if (this.accountEpoch.get() != accountEpoch || !settled) return@withLock null
        _purchaseSource.value = PurchaseSource.STORE
        storeEpoch.incrementAndGet()
    }

    /** The store attempt parked in Processing for account [accountEpoch], or null. */
    suspend fun processingStoreEpoch(accountEpoch: Int): Int? = accountLock.withLock {
        storeEpoch.get().takeIf {
            this.accountEpoch.get() == accountEpoch && isStoreAttemptCurrent(it) &&
                _purchaseState.value == PurchaseState.Processing
        }
    }

    /**
     * Whether a store-billed subscription grants premium, from one fresh read; with [provider]
     * only that store's counts. Null when the read fails.
     */
    suspend fun storeActive(provider: StoreProvider? = null): Boolean? {
        val subscription = readSubscriptionOnce().getOrElse { return null }.subscription
        val store = subscription?.store?.takeIf { provider == null || it.provider == provider }
        return store != null && subscription.isPremiumActive
    }

    /** One subscription read without retries; a success is committed like any other read. */
    suspend fun readSubscriptionOnce(): Result<SubscriptionInfo> = fetchSubscription()

    /** Re-reads the subscription; true once answered. While scoped it counts as answered. */
    suspend fun refreshSubscription(): Boolean =
        authRepository.isScoped.value || getSubscription().isSuccess

    /** Marks [option] unavailable when [error] is an option refusal; returns whether it was one. */
    fun learnOptionRefusal(option: PaymentOption, error: Throwable?): Boolean {
        val refusal = (error as? AppError.Billing)?.takeIf { it.isOptionRefusal } ?: return false
        markUnavailable(option, refusal)
        return true
    }

    internal companion object {
        const val POLL_INTERVAL_MS = 2500L
        /**
         * 90 000 ms at 2 500 ms per interval is 36 intervals.
         */
        const val POLL_TIMEOUT_MS = 90000L
        const val IN_FLIGHT_RETRY_DELAY_MS = 2500L
        /**
         * A ten-minute mark checked every five minutes spans two rechecks.
         */
        val UNAVAILABLE_MARK_TTL: Duration = 10.toDuration(DurationUnit.MINUTES)
        val MARK_RECHECK_INTERVAL: Duration = 5.toDuration(DurationUnit.MINUTES)
        // Held-snapshot reuse before the baseline is re-read: time since the snapshot
        // was fetched.
        val BASELINE_MAX_AGE: Duration = 60.toDuration(DurationUnit.SECONDS)
        const val STATUS_ACTIVE = "active"
        const val PLANS_FIELD = "plans"
    }

    private data class Submission(
        val pending: PendingPurchase,
        val result: Result<CheckoutOutcome>,
    )
}
