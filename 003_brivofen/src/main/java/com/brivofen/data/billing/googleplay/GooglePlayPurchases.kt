/*
 * Wires the Google Play purchase collaborators together and exposes one entry point per Play event
 * to the Billing host. Token events (new, owned or reported) all pass through handle into the
 * purchase flow, while flushes run in the session's scope so they don't block callers. The
 * session's notice and held flags, the queue's pending flag and the billing repository's purchase
 * state are shared state, combined into the flows the screen observes. At construction, three
 * coroutines start on the app scope: they load the persisted queue, follow the session lifecycle
 * and react to login or scope changes.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Bridges Google Play purchase tokens to the backend.
 *
 * This is a facade over its collaborators, built in dependency order:
 *
 *  * [PlaySession]     — account- and epoch-scoping, the eligibility guard, and the user-facing notices.
 *  * [PlayTokenQueue]  — the persisted token queue.
 *  * [PlayConfigLoader]— the cached config state and its loads.
 *  * [PlayAttempts]    — the billing store-attempt lifecycle.
 *  * [PlaySubmitter]   — token submission to the backend.
 *  * [PlayPurchaseFlow]— the per-purchase orchestration.
 *
 * The Billing host forwards each Play event (a new token, a pending/failed/canceled attempt) here, and observes
 * [config], [hasUnconfirmedPurchase] and [notice].
 */
class GooglePlayPurchases(
    api: GooglePlayApi,
    tokenStore: PlayPurchaseTokenStore,
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    appScope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
) {
    /** Account- and epoch-scoping; eligible only while logged in and not scoped. */
    internal val session = PlaySession(appScope) {
        // The lambda reads both StateFlow values each time eligibility is checked, so it follows
        // the current login state rather than the state at construction.
        authRepository.isLoggedIn.value && !authRepository.isScoped.value
    }

    /** The persisted token queue. */
    private val queue = PlayTokenQueue(tokenStore, ioDispatcher)

    /** The cached config state and its loads, over [session]. */
    internal val configLoader = PlayConfigLoader(api, session)

    /** The billing store-attempt lifecycle, classified by [attemptVerdict]. */
    private val attempts = PlayAttempts(billingRepository, StoreProvider.GOOGLE_PLAY, PurchaseAnswer::attemptVerdict)

    /** Submits tokens over the queue, [session] and the loader's cached state. */
    private val submitter = PlaySubmitter(api, queue, session, configLoader, billingRepository)

    /** The per-purchase orchestration, composing the rest. */
    private val purchaseFlow = PlayPurchaseFlow(submitter, queue, session, attempts, billingRepository, authRepository)

    /** The config state the screen observes. */
    val config: StateFlow<GooglePlayConfigState> = configLoader.state

    /** True while a Play purchase is queued, held, or still being reconciled. */
    val hasUnconfirmedPurchase: StateFlow<Boolean> = combine(
        queue.pending,
        session.held,
        billingRepository.purchaseState,
        billingRepository.purchaseSource,
    ) { pending, held, purchaseState, purchaseSource ->
        pending.isNotEmpty() || held.isNotEmpty() ||
            (purchaseSource == PurchaseSource.STORE && purchaseState == PurchaseState.CheckingOut)
    }.stateIn(appScope, SharingStarted.Eagerly, false)

    /** The current notice for the screen, or null. */
    val notice: StateFlow<StoreNotice?> = session.notice.asStateFlow()

    /**
     * Kotlin runs this block after the property initializers above, so the launched work can rely
     * on queue, session and configLoader being built.
     */
    init {
        // Load the persisted token queue at startup.
        appScope.launch { queue.load(nowEpochSeconds()) }
        // watchSessions collects without end, so it gets its own coroutine and does not hold up
        // the next launch.
        appScope.launch { watchSessions() }
        // React to each distinct login/scope change.
        appScope.launch {
            // Pairing the flags and applying distinctUntilChanged forwards only real changes. Two
            // (true, false) emissions in a row reach the session once. Whether the config is
            // Enabled is read at the moment of each change.
            combine(authRepository.isLoggedIn, authRepository.isScoped) { loggedIn, scoped ->
                loggedIn to scoped
            }.distinctUntilChanged().collect { (loggedIn, scoped) ->
                session.onSessionState(loggedIn, scoped, configLoader.state.value is GooglePlayConfigState.Enabled)
            }
        }
    }

    /** Request the config. */
    fun requestConfig() = configLoader.request()
    /** Non-forced refresh of the cached config. */
    fun refreshConfigIfStale() = configLoader.refresh(false)

    // --- Lifecycle / notices ---

    /** Dismiss the current [notice], as the screen does after showing it. */
    fun dismissNotice() {
        // This only clears the notice. The held and pending flags behind hasUnconfirmedPurchase
        // are left as they are.
        session.notice.value = null
    }

    // --- Purchase events ---

    /** Open a billing attempt when eligible and the config is enabled, else null. */
    suspend fun beginAttempt(): StoreAttempt? {
        // Any config state other than Enabled yields no attempt, so the caller proceeds without
        // one.
        if (!session.eligible() || config.value !is GooglePlayConfigState.Enabled) return null
        // If the billing repository declines to open an attempt, that null is passed straight
        // back.
        val epoch = billingRepository.beginStoreAttempt() ?: return null
        return StoreAttempt(epoch)
    }

    /** Handle a new purchase token, with the [attempt] opened for this purchase. */
    suspend fun onPurchased(token: String, attempt: StoreAttempt?) = handle(token, attempt, TokenSource.PURCHASE_FLOW)

    /** A purchase is pending: show the notice for this account and fail the attempt as pending. */
    suspend fun onPurchasePending(attempt: StoreAttempt?) {
        // The epoch is read before the eligibility check and handed to forAccount, so the notice
        // is tied to the account current at entry.
        val epoch = session.epoch
        if (session.eligible()) session.forAccount(epoch) { session.notice.value = StoreNotice.PURCHASE_PENDING }
        // The attempt is failed even when the session is ineligible. A null attempt skips only
        // this step.
        if (attempt != null) attempts.fail(attempt, AppError.Billing.StorePurchasePending)
    }

    /** The user canceled this attempt's sheet; the attempt ends idle. */
    suspend fun onAttemptCanceled(attempt: StoreAttempt) = attempts.end(attempt, PurchaseState.Idle, "CANCELED")

    /** The attempt's launch or connection failed and never produced a token. */
    suspend fun onAttemptFailed(attempt: StoreAttempt, error: AppError.Billing) = attempts.fail(attempt, error)

    /** Handle an already-owned purchase found by Play. */
    suspend fun onOwnedPurchaseFound(token: String, attempt: StoreAttempt?) = handle(token, attempt, TokenSource.OWNED)

    /** Handle a token reported from [source], without an attempt. */
    suspend fun onTokenReported(token: String, source: TokenSource) = handle(token, null, source)

    /** Flush pending tokens when eligible. */
    fun flushPending() {
        if (!session.eligible()) return
        // The launch goes to the session's scope rather than the app scope, and false requests a
        // non-urgent flush.
        session.scope.launch { purchaseFlow.flush(false) }
    }

    /** When eligible, urgently flush pending tokens and, if the backend accepted a token or the Play store is active,
     *  activate the store attempt still processing for the current account epoch. Does not block the caller. */
    fun checkStatus() {
        if (!session.eligible()) return
        session.scope.launch {
            // Capture the account epoch before the flush.
            val epoch = billingRepository.currentAccountEpoch()
            // An urgent flush, which reports whether the backend accepted a token.
            val accepted = purchaseFlow.flush(true)
            // A null answer counts as inactive because of the comparison with true.
            val active = billingRepository.storeActive(StoreProvider.GOOGLE_PLAY) == true
            val processedProduct = billingRepository.processingStoreEpoch(epoch)
            // Activation needs a processing store epoch for the captured account epoch plus at
            // least one positive signal. For example, accepted false and active true with a
            // processing product still activates it.
            if (processedProduct != null && (accepted || active)) {
                billingRepository.activateStore(processedProduct)
            }
        }
    }

    /** The shared token path. */
    private suspend fun handle(token: String, attempt: StoreAttempt?, source: TokenSource) =
        purchaseFlow.handleToken(token, attempt, source)

    /** On a session start, refresh the config and flush; on the end of a session seen starting, end the config
     *  loader's session. Failures are logged; cancellation is rethrown. */
    private suspend fun watchSessions() {
        // Records whether a start was seen, so an end with no start before it is ignored. For
        // emissions false, true, false, only the second false ends the loader's session.
        var adopted = false
        authRepository.sessionLifecycle.collect { live ->
            try {
                if (live) {
                    adopted = true
                    // A session start always forces a config refresh.
                    onSessionUsable(forced = true)
                } else if (adopted) {
                    adopted = false
                    // Ending the loader's session also clears any visible notice through the
                    // callback.
                    configLoader.endSession { session.notice.value = null }
                }
            } catch (e: CancellationException) {
                // Rethrown before the general catch so that coroutine cancellation stops the
                // collection instead of being logged.
                throw e
            } catch (e: Throwable) {
                // Logging instead of rethrowing keeps the collector alive, so one failed event
                // does not block later session changes.
                warnPlay(if (live) "handling a session start failed" else "handling a session end failed", e)
            }
        }
    }

    /** Refresh the config (forced if [forced]), then flush pending tokens. */
    internal fun onSessionUsable(forced: Boolean) {
        // The refresh runs whether or not the session is eligible.
        configLoader.refresh(forced)
        // flushPending checks eligibility itself, so the flush is skipped while logged out or
        // scoped.
        flushPending()
    }
}
