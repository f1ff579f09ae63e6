/*
 * Runs the pay-by-link checkout for whitelist packs and tracks it in one observable attempt state.
 * A checkout captures the acting account's epoch and the stored pending record together, posts the
 * record through the wire helper and stores the issued payment link. Resume, the return to the
 * payment page and the payment poll later read that same record. Every store write and most state
 * writes go through forAccount, so a session change that bumps the epoch makes in-flight work from
 * the previous account drop its writes. settle is the one place where a terminal invoice status
 * clears the record and triggers the post-credit refresh.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.CheckoutOutcome
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.network.withRetry
import com.brivofen.util.logWarning
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The pay-by-link whitelist-pack checkout flow: checkout, return to the payment page,
 * resume of a stored purchase and the payment poll.
 *
 * Every store write is tied to the account that started the work: the epoch is captured
 * under [accountLock] and a write only lands while that same epoch is still current.
 */
class WhitelistPackPurchases(
    internal val api: WhitelistPackApi,
    internal val store: WhitelistPackStore,
    private val authRepository: AuthRepository,
    private val billingRepository: BillingRepository,
    private val catalog: WhitelistPackCatalog,
    // Runs after a credited purchase to bring the newly granted entitlement in.
    private val afterCredit: suspend () -> Unit,
    // Owns the launched jobs: the session watcher, the poll and the post-credit refresh.
    private val appScope: CoroutineScope,
) {
    /**
     * The single screen state; checkout, resume, the poll, settle and the session watcher all
     * overwrite it, usually replacing phase, packId and paymentUrl together.
     */
    internal val _attempt = MutableStateFlow(WhitelistPackAttempt.IDLE)
    val attempt: StateFlow<WhitelistPackAttempt> = _attempt.asStateFlow()

    // Serialises checkout and returnToPayment against each other.
    private val checkoutMutex = Mutex()

    // Guards [accountEpoch], [resumed] and every account-scoped store write.
    internal val accountLock = Mutex()

    // The account currently acting, read under [accountLock].
    internal var accountEpoch = 0

    // Whether the stored record was already offered for resume, read under [accountLock].
    internal var resumed = false

    // The live payment-page poll.
    internal val pollJob = AtomicReference<Job?>(null)

    init {
        appScope.launch {
            // Nothing here runs until a session has been signed in once. After that, every end of
            // a session (a sign-out, or the false between two accounts) retires the epoch, so work
            // captured for the previous account drops its writes, and wipes its stored record.
            val loggedOut = WhitelistPackLoggedOut()
            FilterNotFlow(authRepository.sessionLifecycle.dropWhile { loggedOut(it) })
                .collect(AccountResetCollector(this@WhitelistPackPurchases))
        }
    }

    suspend fun checkout(pack: WhitelistPack, buyerEmail: String?, option: PaymentOption): Result<CheckoutOutcome> =
        checkoutMutex.withLock {
            // Epoch and stored record are read in one critical section, so the record is known to
            // belong to the captured account.
            val (epoch, existing) = accountLock.withLock {
                // Only a logged-in, unscoped account may check out.
                if (!authRepository.isLoggedIn.value || authRepository.isScoped.value) {
                    // Null makes the elvis below return Unauthorized before the attempt state is
                    // touched.
                    return@withLock null
                }
                _attempt.value = WhitelistPackAttempt(PurchaseState.CheckingOut, packId = pack.id)
                accountEpoch to store.get()
            } ?: return Result.failure(AppError.Auth.Unauthorized)
            // Runs before send, whose fallback choice reads unavailablePaymentOptions.
            billingRepository.refreshPaymentAvailability()
            // Reuse a stored record only for the same pack, option and contact, and only while
            // its link can still be used; otherwise start a fresh one.
            val contact = buyerEmail?.trim()?.takeIf { it.isNotEmpty() }
            // The contact is trimmed and blank becomes null. A stored record for the same pack and
            // option with email "a@b" is reused for input " a@b ", and a record saved without
            // contact matches blank input. Any mismatch starts a new record.
            val pending = existing
                ?.takeIf { it.packId == pack.id && it.sentAs(option) }
                ?.takeIf { it.buyerEmail == contact && !it.linkIsDeadForGood }
                ?: newPendingWhitelistPack(pack, contact, option)
            // A reused record is already stored, so only a fresh one is saved. If the account
            // changed, nothing is posted.
            if (pending != existing &&
                !forAccount(epoch) { store.save(pending) }
            ) {
                return Result.failure(AppError.Auth.Unauthorized)
            }
            // The returned record may differ from pending when send re-keyed it or switched to the
            // fallback option.
            val submitted = send(epoch, pending, option)
                ?: return Result.failure(AppError.Auth.Unauthorized)
            submitted.result.exceptionOrNull()?.let { error ->
                forAccount(epoch) {
                    // The attempt shows the converted AppError, while the raw error is what the
                    // caller receives.
                    _attempt.value =
                        WhitelistPackAttempt(PurchaseState.Failed(error.toAppError()), packId = pack.id)
                }
                // Pack-intrinsic refusals mean the cached catalogue is stale.
                when (error) {
                    is AppError.Billing.WhitelistPackUnavailable -> catalog.requestRefresh()
                    is AppError.Billing.WhitelistPackPremiumRequired -> catalog.requestRefresh()
                    else -> Unit
                }
                return Result.failure(error)
            }
            // Cannot throw here: the failure case returned above.
            val outcome = submitted.result.getOrThrow()
            if (outcome.activatedImmediately) {
                // Settled inline: the pack is credited, nothing to resume.
                settle(epoch, submitted.record, WhitelistPurchaseStatus.ACTIVE, announce = true)
                return Result.success(outcome)
            }
            // The record now carries the issued link and invoice, which resume, returnToPayment
            // and the poll rely on.
            val issued = submitted.record.issuedWith(outcome)
            if (!forAccount(epoch) {
                    store.save(issued)
                    // Saving and showing AwaitingPayment share one critical section, so the screen
                    // never points at a link that was not stored for this account.
                    _attempt.value = WhitelistPackAttempt(
                        PurchaseState.AwaitingPayment(outcome.paymentUrl),
                        packId = pack.id,
                        paymentUrl = issued.paymentUrl,
                    )
                }
            ) {
                return Result.failure(AppError.Auth.Unauthorized)
            }
            return Result.success(outcome)
        }

    // Re-opens the payment page from the stored record. A short-lived link that already
    // reached the gateway is posted again for a fresh one.
    suspend fun returnToPayment(): String? = checkoutMutex.withLock {
        val (epoch, pending) = accountLock.withLock { accountEpoch to store.get() }
        val cached = pending?.paymentUrl
        // The cached link is returned untouched when there is no record, when the link is
        // long-lived, or when it never reached the gateway. With no record that value is null.
        if (pending == null || !pending.linkIsShortLived || !pending.reachedGateway) return@withLock cached
        // Re-posts the same record, with the same idempotency key, to obtain a new link.
        val fresh = WhitelistPackWire.post(api, pending)
        // A failed re-post only updates what billingRepository knows about refusals; the caller
        // still gets the cached link.
        fresh.exceptionOrNull()?.let { error ->
            PaymentOption.fromWire(pending.provider, pending.paymentMethod)?.let { option ->
                billingRepository.learnOptionRefusal(option, error)
            }
        }
        // An inline activation or a blank URL yields no replacement, so the cached link is used.
        val replacement = fresh.getOrNull()
            ?.takeIf { !it.activatedImmediately && it.paymentUrl.isNotBlank() }
            ?.let { pending.issuedWith(it) }
        // Stays null when the account changed or the record was replaced meanwhile.
        var page: String? = null
        forAccount(epoch) {
            // The record may have been dropped or replaced while the link was being fetched.
            if (store.get()?.idempotencyKey != pending.idempotencyKey) {
                return@forAccount
            }
            if (replacement != null && replacement != pending) {
                store.save(replacement)
            }
            page = replacement?.paymentUrl ?: cached
            // Only the link changes; the phase is left as it was.
            _attempt.update { it.copy(paymentUrl = page) }
        }
        page
    }

    /**
     * Offers the stored record for resume once per account: a terminal status settles it,
     * a record still processing is shown as such, and an expired one is cleared.
     */
    suspend fun resumePendingIfAny() {
        val (epoch, pending) = accountLock.withLock {
            val first = !resumed
            // Set even when nothing is stored, so later calls do nothing until a session change
            // resets it.
            resumed = true
            accountEpoch to store.get()?.takeIf { first }
        }
        if (pending == null) return
        // For example, with a 1800-second window, a record aged 1801 seconds is expired.
        val expired = pending.ageSeconds() > pending.resumeWindow.inWholeSeconds
        val invoiceId = pending.invoiceId
        if (pending.reachedGateway && invoiceId != null) {
            val status = withRetry { WhitelistPackWire.status(api, invoiceId) }
            // True when a terminal status was applied. The record is cleared without touching the
            // screen, though a credit still triggers afterCredit. A null or non-terminal status
            // returns false.
            if (settle(epoch, pending, status.getOrNull(), announce = false)) return
            // Still inside the resume window: keep the record and show it as processing.
            if (!expired) {
                forAccount(epoch) {
                    // Only an idle screen is replaced, so a checkout started meanwhile is not
                    // overwritten.
                    if (_attempt.value.phase == PurchaseState.Idle) {
                        _attempt.value = WhitelistPackAttempt(
                            PurchaseState.Processing,
                            packId = pending.packId,
                            paymentUrl = pending.paymentUrl,
                        )
                    }
                }
                return
            }
            // Past the window, only a clean read clears the record.
            if (!status.isSuccess) return
            forAccount(epoch) { store.clear() }
            return
        }
        // No link was ever issued: drop the record once it is past its window.
        if (expired) {
            forAccount(epoch) { store.clear() }
        }
    }

    /** Abandons the pending purchase: stops the poll, clears the record and the screen. */
    suspend fun abandonPendingPurchase() {
        // Unlike the other store writes, this clear is not tied to an epoch.
        pollJob.get()?.cancel()
        accountLock.withLock {
            store.clear()
            _attempt.value = WhitelistPackAttempt.IDLE
        }
    }

    /** Stops the poll and resets the purchase state back to IDLE. */
    fun resetPurchaseState() {
        // The stored record is kept, so resume and returnToPayment can still find it.
        pollJob.get()?.cancel()
        _attempt.value = WhitelistPackAttempt.IDLE
    }

    /**
     * The payment page reported [event]. A failure stops the poll, fails the purchase and
     * clears the record; a close on a finished purchase changes nothing; anything else
     * starts the poll unless one is already running.
     */
    fun onPaymentPage(event: PaymentPageEvent) {
        // Read once, before any branch changes it.
        val phase = _attempt.value.phase
        if (event == PaymentPageEvent.FAIL_REDIRECT) {
            pollJob.get()?.cancel()
            // packId is kept so the failure stays attributed to the pack.
            _attempt.update { it.copy(phase = PurchaseState.Failed(null), paymentUrl = null) }
            // Launched because this method is not suspending; the clear happens after the state
            // update.
            appScope.launch { accountLock.withLock { store.clear() } }
        } else if (event != PaymentPageEvent.CLOSED ||
            (phase !is PurchaseState.Failed && phase != PurchaseState.Activated)
        ) {
            // The compareAndSet below succeeds only if no other caller replaced this value in
            // between.
            val current = pollJob.get()
            if (current?.isActive == true) return
            // Created lazily so that a job losing the race below never runs pollUntilSettled.
            val job = appScope.launch(start = CoroutineStart.LAZY) {
                pollUntilSettled()
            }
            // Only the caller that installs its job starts it; a lost race discards it.
            if (pollJob.compareAndSet(current, job)) {
                // Polling is set before start, so pollUntilSettled's empty-record branch can
                // recognise its own state and reset it.
                _attempt.update { it.copy(phase = PurchaseState.Polling) }
                job.start()
            } else {
                // Discards the lazy job that lost the race; the winner's job keeps running.
                job.cancel()
            }
        }
    }

    /** Posts the pending checkout, re-keying it on an idempotency conflict and falling back
     *  to the option's refusal fallback when the option was refused. Null when the account
     *  changed before a re-keyed record could be stored. */
    private suspend fun send(epoch: Int, first: PendingWhitelistPack, option: PaymentOption): Submission? {
        var pending = first
        var result = WhitelistPackWire.post(api, pending)
        // The re-keyed record is stored before it is posted, so the stored key always matches the
        // one the server last saw.
        if (result.exceptionOrNull() is AppError.Billing.IdempotencyConflict) {
            pending = pending.rekeyed()
            if (!forAccount(epoch) { store.save(pending) }) return null
            result = WhitelistPackWire.post(api, pending)
        }
        // Called on success as well, with a null error; its result says whether the option was
        // refused.
        val refused = billingRepository.learnOptionRefusal(option, result.exceptionOrNull())
        // The fallback applies only when the first record never reached the gateway and the
        // fallback is not itself marked unavailable.
        option.refusalFallback
            ?.takeIf { refused && !first.reachedGateway }
            ?.takeUnless { billingRepository.unavailablePaymentOptions.value.contains(it) }
            ?.let { fallback ->
                pending = pending.rekeyed(fallback.providerWire, fallback.methodWire)
                if (!forAccount(epoch) { store.save(pending) }) return null
                result = WhitelistPackWire.post(api, pending)
            }
        // Carries the last record posted, which may be neither first nor the one originally
        // stored.
        return Submission(pending, result)
    }

    /**
     * Pairs the record that was actually posted with its result.
     */
    private class Submission(val record: PendingWhitelistPack, val result: Result<CheckoutOutcome>)

    /**
     * Polls the stored invoice until a terminal status settles it, for at most 90 seconds.
     * Without a settled answer the purchase is shown as processing, not failed.
     */
    private suspend fun pollUntilSettled() {
        /**
         * The epoch is captured fresh here, not inherited from the checkout that started the page.
         */
        val (epoch, pending) = accountLock.withLock { accountEpoch to store.get() }
        if (pending == null) {
            forAccount(epoch) {
                if (_attempt.value.phase == PurchaseState.Polling) {
                    _attempt.value = WhitelistPackAttempt.IDLE
                }
            }
            return
        }
        /**
         * With a 5-second pause after each non-terminal read, the loop makes up to about 18 status
         * reads before the 90-second timeout, ignoring request time.
         */
        val settledInTime = withTimeoutOrNull(90_000L) {
            // A record without an invoice yields a null status, which never settles, so the loop
            // runs until the timeout.
            while (!settle(
                    epoch,
                    pending,
                    pending.invoiceId?.let { WhitelistPackWire.status(api, it).getOrNull() },
                    announce = true,
                )
            ) {
                delay(5_000L)
            }
            true
        }
        if (settledInTime == true) return
        forAccount(epoch) {
            val current = store.get()
            // Processing is shown only while this same record is still stored.
            if (current != null && current.idempotencyKey == pending.idempotencyKey) {
                _attempt.value = WhitelistPackAttempt(
                    PurchaseState.Processing,
                    packId = current.packId,
                    paymentUrl = current.paymentUrl,
                )
            }
        }
    }

    /**
     * Applies a terminal [status] to [record]: clears the stored record and, with [announce],
     * shows the outcome. Returns whether the purchase is over; a stored record for the same
     * key but another invoice means it is not.
     */
    internal suspend fun settle(
        epoch: Int,
        record: PendingWhitelistPack,
        status: WhitelistPurchaseStatus?,
        announce: Boolean,
    ): Boolean {
        val credited = status == WhitelistPurchaseStatus.ACTIVE
        // FAILED and REFUNDED are both shown as a plain failure; any other status leaves
        // everything unchanged.
        if (!credited && status != WhitelistPurchaseStatus.FAILED && status != WhitelistPurchaseStatus.REFUNDED) {
            return false
        }
        var over = true
        // current is false only when the epoch moved; the early returns inside still count as
        // current.
        val current = forAccount(epoch) {
            // A missing record or a different key leaves over true: the purchase is treated as
            // finished and nothing is cleared.
            val stored = store.get()?.takeIf { it.idempotencyKey == record.idempotencyKey }
                ?: return@forAccount
            // The same key with another invoice means a newer invoice was issued for this
            // checkout, so the record is kept and polling continues.
            if (stored.invoiceId != record.invoiceId) {
                over = false
                return@forAccount
            }
            store.clear()
            if (announce) {
                _attempt.value = WhitelistPackAttempt(
                    if (credited) PurchaseState.Activated else PurchaseState.Failed(null),
                    packId = record.packId,
                )
            }
        }
        // afterCredit runs whenever the account is still current and the status is ACTIVE, even if
        // no matching record was stored.
        if (current && credited) {
            appScope.launch {
                try {
                    // Launched in appScope so the caller does not wait. Cancellation is rethrown,
                    // and any other failure is only logged.
                    afterCredit()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logWarning("WhitelistPacks", "refreshing after a credited pack failed", e)
                }
            }
        }
        return over
    }

    // Runs [write] under [accountLock] only while [epoch] is still the acting account.
    private suspend inline fun forAccount(epoch: Int, write: () -> Unit): Boolean =
        accountLock.withLock {
            (accountEpoch == epoch).also { current ->
                if (current) write()
            }
        }
}
