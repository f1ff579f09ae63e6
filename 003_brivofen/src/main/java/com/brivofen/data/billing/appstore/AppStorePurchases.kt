/*
 * Turns the store's answers and StoreKit failures into the app's restore state and billing errors.
 * Answers for several transactions fold into one outcome by a fixed priority, while each StoreKit
 * failure maps to exactly one error.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.googleplay.StoreRestoreState
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.PlayAttempts
import com.brivofen.data.billing.googleplay.PlaySession
import com.brivofen.data.billing.googleplay.StoreAttempt
import com.brivofen.data.billing.googleplay.StoreNotice
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

/** The restore as a whole is [StoreRestoreState.Restored] as soon as any
 *  [TransactionAnswer.Accepted] answer carries an entitlement. */
internal fun restoreOutcomeOf(answers: List<TransactionAnswer?>): StoreRestoreState {
    val accepted = answers.filterIsInstance<TransactionAnswer.Accepted>()
    return when {
        accepted.any { it.view.entitled } -> StoreRestoreState.Restored
        // Errors rank OtherAccount, then Disabled, then Invalid; for example, [Invalid,
        // OtherAccount] gives AppStoreOtherAccount.
        TransactionAnswer.OtherAccount in answers ->
            StoreRestoreState.Failed(AppError.Billing.AppStoreOtherAccount)
        TransactionAnswer.Disabled in answers ->
            StoreRestoreState.Failed(AppError.Billing.AppStoreDisabled)
        TransactionAnswer.Invalid in answers ->
            StoreRestoreState.Failed(AppError.Billing.AppStoreTransactionInvalid)
        // An empty list passes all, so no answers gives NothingToRestore; unentitled Accepted
        // answers mixed with any other kind fall through to AppStoreError.
        answers.all { it is TransactionAnswer.Accepted } -> StoreRestoreState.NothingToRestore
        else -> StoreRestoreState.Failed(AppError.Billing.AppStoreError)
    }
}

fun StoreKitFailure.toAppError(): AppError.Billing = when (this) {
    StoreKitFailure.NOT_ALLOWED -> AppError.Billing.AppStoreNotAllowed
    StoreKitFailure.NOT_AVAILABLE -> AppError.Billing.AppStoreUnavailable
    StoreKitFailure.PRODUCT_UNAVAILABLE -> AppError.Billing.AppStoreItemUnavailable
    StoreKitFailure.NETWORK, StoreKitFailure.UNKNOWN -> AppError.Billing.AppStoreError
}

/*
 * Coordinates App Store purchases for the app: one PlaySession gate, built from the auth
 * repository's logged-in and scoped flags, is shared by the configuration loader, the submitter
 * and AppStorePurchaseFlow. Every store transaction ends in flow.handle, whether it comes from a
 * purchase, a restore, an unfinished sweep or the kit's update listener. Construction starts three
 * appScope coroutines, which load the persisted queue, follow the session lifecycle and resume
 * work when the account becomes usable, and it registers the kit's transaction listener. Public
 * entry points return at once and do their work in launched coroutines, mostly in session.scope
 * after an eligibility check.
 */
/**
 * Coordinator of the App Store billing flow: wires the configuration loader,
 * the transaction queue and [AppStorePurchaseFlow] together and follows the
 * session lifecycle.
 */
internal class AppStorePurchases(
    api: AppStoreApi,
    transactionStore: AppStoreTransactionStore,
    private val kit: AppStoreKit,
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
) {
    /** Session gate: usable while logged in and not scoped. */
    private val session: PlaySession = PlaySession(appScope) {
        // The predicate reads the flags' current values rather than subscribing, so a logged-in
        // but scoped account counts as not usable.
        authRepository.isLoggedIn.value && !authRepository.isScoped.value
    }

    /**
     * The submitter and the flow take this same instance, and its pending list also drives
     * hasUnconfirmedPurchase.
     */
    private val queue = AppStoreTransactionQueue(transactionStore, ioDispatcher)
    private val configLoader = AppStoreConfigLoader(api, session, kit.bundleIdentifier)
    /**
     * Attempts are tagged with StoreProvider.APP_STORE and get attemptVerdict as their function
     * over TransactionAnswer values.
     */
    private val attempts =
        PlayAttempts<TransactionAnswer>(billingRepository, StoreProvider.APP_STORE, TransactionAnswer::attemptVerdict)
    private val submitter = AppStoreSubmitter(
        api = api,
        kit = kit,
        queue = queue,
        session = session,
        configLoader = configLoader,
        billing = billingRepository,
    )
    /**
     * Declared after submitter, queue and attempts because Kotlin runs property initializers in
     * declaration order.
     */
    internal val flow = AppStorePurchaseFlow(
        submitter = submitter,
        queue = queue,
        session = session,
        attempts = attempts,
        billing = billingRepository,
        auth = authRepository,
    )

    /** The typed store configuration, for every surface that gates or labels. */
    val config: StateFlow<AppStoreConfigState> = configLoader.state

    /** The enabled configuration, or null when the store is off. */
    val enabledConfig: AppStoreConfig?
        get() = (config.value as? AppStoreConfigState.Enabled)?.config

    /** True while a transaction is pending or a store checkout is in progress. */
    val hasUnconfirmedPurchase: StateFlow<Boolean> = combine(
        queue.pending,
        billingRepository.purchaseState,
        billingRepository.purchaseSource,
    ) { pending, phase, source ->
        pending.isNotEmpty() || (source == PurchaseSource.STORE && phase == PurchaseState.CheckingOut)
    }.stateIn(appScope, SharingStarted.Eagerly, false)

    /**
     * Read-only view of the session notice; dismissNotice and onPurchasePending write the
     * underlying flow.
     */
    val notice: StateFlow<StoreNotice?> = session.notice.asStateFlow()
    /**
     * Starts Idle. restorePurchases moves it to Restoring and then to the result, and both a
     * session end and dismissRestoreResult set it back to Idle.
     */
    private val _restoreState = MutableStateFlow<StoreRestoreState>(StoreRestoreState.Idle)
    val restoreState: StateFlow<StoreRestoreState> = _restoreState.asStateFlow()

    /** The running restore, so a second request does not start another. */
    private val restoreJob = AtomicReference<Job?>(null)

    init {
        // Loads persisted transactions with the current epoch seconds in its own coroutine, so
        // construction does not wait for storage.
        appScope.launch {
            queue.load(appStoreNowEpochSeconds())
        }
        // Session start reloads the configuration and replays pending work;
        // session end resets the session state.
        appScope.launch { watchSessions() }
        // Becoming logged in and unscoped resumes the session. The first
        // emission covers a session restored at launch.
        appScope.launch {
            // Because of distinctUntilChanged, repeated true values do not trigger again; only a
            // change to usable calls onSessionUsable, and a change to false does nothing here.
            combine(authRepository.isLoggedIn, authRepository.isScoped) { loggedIn, scoped ->
                loggedIn && !scoped
            }.distinctUntilChanged().collect { usable ->
                if (usable) onSessionUsable(forced = false)
            }
        }
        // Each kit update is handled in a new appScope coroutine with no attempt, so updates are
        // never tied to a purchase started here.
        kit.setTransactionListener { transaction ->
            appScope.launch { flow.handle(transaction, attempt = null, source = TransactionSource.UPDATES) }
        }
    }

    /** Refreshes the configuration without forcing it. */
    fun refreshConfigIfStale() = configLoader.refresh(forced = false)

    fun dismissNotice() {
        session.notice.value = null
    }

    /**
     * The config is refreshed first, then the queue is flushed; the flush is skipped silently when
     * the session is not eligible.
     */
    fun onForeground() {
        refreshConfigIfStale()
        flushPending()
    }

    /**
     * Returns immediately; the product check, eligibility check and attempt creation all happen
     * inside runPurchase.
     */
    fun purchase(productId: String) {
        appScope.launch { runPurchase(productId) }
    }

    /** Flushes the pending transaction queue while the session is eligible. */
    fun flushPending() {
        if (!session.eligible()) return
        session.scope.launch { flow.flush(ignoreBackoff = false) }
    }

    /** Status check: sweeps, flushes and activates a processing store epoch once confirmed. */
    fun checkStatus() {
        if (!session.eligible()) return
        session.scope.launch {
            // The epoch is read before sweeping and flushing, and the processing epoch is later
            // looked up for that value.
            val epoch = billingRepository.currentAccountEpoch()
            sweepUnfinished()
            val submitted = flow.flush(ignoreBackoff = true)
            val observed = billingRepository.storeActive(StoreProvider.APP_STORE) == true
            // Activate only when the flush was accepted or the store reports
            // an active subscription.
            val pending = billingRepository.processingStoreEpoch(epoch)
            // For example, with a processing epoch present, a flush that returned false and
            // storeActive returning null, observed is false and nothing is activated, because
            // storeActive must be exactly true.
            if (pending != null && (submitted || observed)) {
                billingRepository.activateStore(pending)
            }
        }
    }

    fun restorePurchases() {
        // A call made while a restore is running returns; a finished or absent job lets a new
        // restore start.
        if (restoreJob.get()?.isActive == true) return
        // Captured before launching, so both state writes go through forAccount with the epoch of
        // the session that asked for the restore.
        val epoch = session.epoch
        restoreJob.set(session.scope.launch {
            session.forAccount(epoch) { _restoreState.value = StoreRestoreState.Restoring }
            val result = restore()
            session.forAccount(epoch) { _restoreState.value = result }
        })
    }

    fun dismissRestoreResult() {
        // A running restore stays Restoring; any other state, including Failed, goes back to Idle.
        if (_restoreState.value != StoreRestoreState.Restoring) _restoreState.value = StoreRestoreState.Idle
    }

    /** Central restore: store sync, then every owned transaction is submitted. */
    private suspend fun restore(): StoreRestoreState {
        // An ineligible session fails with the generic App Store error before the kit is called.
        if (!session.eligible()) return StoreRestoreState.Failed(AppError.Billing.AppStoreError)
        when (val synced = kit.sync()) {
            is StoreKitSync.Failed -> {
                journalStoreKit(STEP_RESTORE, synced.failure.name)
                return StoreRestoreState.Failed(synced.failure.toAppError())
            }
            // A cancelled sync returns Idle rather than Failed, so no error is shown.
            StoreKitSync.Cancelled -> return StoreRestoreState.Idle
            StoreKitSync.Synced -> Unit
        }
        return submitEntitlements()
    }

    private suspend fun runPurchase(productId: String) {
        // Returns without creating an attempt when the store is off or the product is not offered,
        // so no failure is recorded for an unknown id.
        val config = enabledConfig?.takeIf { cfg -> cfg.products.any { it.productId == productId } } ?: return
        if (!session.eligible()) return
        val attemptId = billingRepository.beginStoreAttempt() ?: return
        val attempt = StoreAttempt(attemptId)
        if (kit.canMakePayments()) {
            buy(productId, config, attempt)
        } else {
            // When payments are not allowed, the attempt fails with AppStoreNotAllowed and the kit
            // purchase is never called.
            attempts.fail(attempt, AppError.Billing.AppStoreNotAllowed)
        }
    }

    private suspend fun buy(productId: String, config: AppStoreConfig, attempt: StoreAttempt) {
        // Already entitled to an offered plan: hand that transaction on instead of buying again.
        val owned = ownedEntitlement(config)
        // An active, unrevoked auto-renewable entitlement to an offered product goes to the flow
        // as OWNED under this attempt, so no second purchase starts.
        if (owned != null) {
            flow.handle(owned, attempt, TransactionSource.OWNED)
            return
        }
        // Every kit outcome ends the attempt: a purchase goes to the flow, a cancel ends it Idle
        // with CANCELED, a pending purchase fails it with a notice, and a failure is journaled and
        // then mapped to an AppError.
        when (val result = kit.purchase(productId, config.appAccountToken)) {
            is StoreKitPurchase.Purchased -> flow.handle(result.transaction, attempt, TransactionSource.PURCHASE)
            StoreKitPurchase.Cancelled -> attempts.end(attempt, PurchaseState.Idle, "CANCELED")
            StoreKitPurchase.Pending -> onPurchasePending(attempt)
            is StoreKitPurchase.Failed -> {
                journalStoreKit(STEP_PURCHASE, result.failure.name)
                attempts.fail(attempt, result.failure.toAppError())
            }
        }
    }

    private suspend fun ownedEntitlement(config: AppStoreConfig): AppStoreTransaction? {
        // A HashSet makes each membership test constant time; the first match in the kit's order
        // is returned.
        val sold = config.products.mapTo(HashSet()) { it.productId }
        return kit.currentEntitlements().firstOrNull { it.autoRenewable && !it.revoked && it.productId in sold }
    }

    private suspend fun onPurchasePending(attempt: StoreAttempt) {
        val epoch = session.epoch
        // The notice is set only for an eligible session, through forAccount with the captured
        // epoch, but the attempt is failed either way.
        if (session.eligible()) {
            session.forAccount(epoch) { session.notice.value = StoreNotice.PURCHASE_PENDING }
        }
        attempts.fail(attempt, AppError.Billing.AppStorePurchasePending)
    }

    /** Submits every auto-renewable entitlement and folds the answers into a restore outcome. */
    private suspend fun submitEntitlements(): StoreRestoreState {
        // Unfinished transactions are handled before the entitlements are read.
        sweepUnfinished()
        val answers = kit.currentEntitlements()
            .filter { it.autoRenewable }
            .map { flow.handle(it, attempt = null, source = TransactionSource.RESTORE) }
        return restoreOutcomeOf(answers)
    }

    /** Hands every unfinished transaction back to the flow. */
    private suspend fun sweepUnfinished() {
        for (transaction in kit.unfinishedTransactions()) {
            flow.handle(transaction, attempt = null, source = TransactionSource.UNFINISHED)
        }
    }

    private suspend fun watchSessions() {
        // Only a session that was active ends: the first emission of a
        // not-logged-in launch must not reset anything.
        var active = false
        // A launch that is not logged in first emits false while active is still false, so nothing
        // is reset; a later true sets active and forces a refresh, and the next false ends the
        // session once.
        authRepository.sessionLifecycle.collect { isActive ->
            try {
                if (isActive) {
                    active = true
                    onSessionUsable(forced = true)
                } else if (active) {
                    active = false
                    configLoader.endSession {
                        session.end()
                        _restoreState.value = StoreRestoreState.Idle
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the collector still stops when appScope is
                // cancelled.
                throw e
            } catch (e: Throwable) {
                // Must not kill the collector: later session transitions
                // depend on it running.
                warnAppStore(if (isActive) "handling a session start failed" else "handling a session end failed", e)
            }
        }
    }

    /** Shared tail of session start and credential-scope wake-up. */
    private fun onSessionUsable(forced: Boolean) {
        // Session start passes forced true, while the auth wake-up passes false. The refresh runs
        // even for an ineligible session; only the replay is gated.
        configLoader.refresh(forced)
        if (session.eligible()) {
            // Replay unfinished transactions and the queued ones.
            session.scope.launch {
                sweepUnfinished()
                flow.flush(ignoreBackoff = false)
            }
        }
    }

    /**
     * Step names passed to journalStoreKit along with the failure name.
     */
    private companion object {
        const val STEP_PURCHASE = "purchase"
        const val STEP_RESTORE = "restore"
    }
}
