package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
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

class GooglePlayPurchases(
    api: GooglePlayApi,
    tokenStore: PlayPurchaseTokenStore,
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    appScope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
    private val available: Boolean = true,
) {
    private val session = PlaySession(
        scope = appScope,
        isActive = { available && authRepository.isLoggedIn().value && !authRepository.isScoped().value },
    )
    private val queue = PlayTokenQueue(tokenStore, ioDispatcher)
    private val configLoader = PlayConfigLoader(api, session)
    private val attempts = PlayAttempts(billingRepository)
    private val submitter = PlaySubmitter(api, queue, session, configLoader, billingRepository)
    private val purchaseFlow = PlayPurchaseFlow(
        submitter = submitter,
        queue = queue,
        session = session,
        attempts = attempts,
        billingRepository = billingRepository,
        authRepository = authRepository,
    )

    val config: StateFlow<GooglePlayConfigState> = configLoader.state

    val hasUnconfirmedPurchase: StateFlow<Boolean> =
        combine(
            queue.pending,
            session.held,
            billingRepository.purchaseState,
            billingRepository.purchaseSource,
        ) { pending, held, phase, source ->
            val queued = pending.any { token -> token !in held }
            // A store checkout still in progress counts as unconfirmed even when no token has been
            // queued yet.
            val awaitingStore = source == PurchaseSource.STORE && phase == PurchaseState.CheckingOut
            queued || awaitingStore
        }.stateIn(appScope, SharingStarted.Eagerly, false)

    val notice: StateFlow<StoreNotice?> = session.notice.asStateFlow()

    init {
        // With the flag off nothing is launched, so config, queue and session watchers never
        // start.
        if (available) {
            // Rehydrate the token queue from the store.
            appScope.launch { queue.load(nowEpochSeconds()) }
            // Follow start and end signals of the auth session.
            appScope.launch { watchSessions() }
            // One driver for every usable edge: sign-in or scope acceptance.
            // Each edge refreshes config (unforced) and flushes held tokens.
            appScope.launch {
                combine(authRepository.isLoggedIn(), authRepository.isScoped()) { loggedIn, scoped ->
                    loggedIn && !scoped
                }
                    .distinctUntilChanged()
                    .collect { usable -> if (usable) onSessionUsable(force = false) }
            }
        }
    }

    fun requestConfig() {
        if (available) configLoader.request()
    }

    // Re-fetches config only when it is stale. The whole surface no-ops with
    // the flag off.
    fun refreshConfigIfStale() {
        if (available) configLoader.refresh(false)
    }

    fun dismissNotice() {
        session.notice.value = null
    }

    suspend fun beginAttempt(): StoreAttempt? {
        // Null means no attempt: the session is ineligible, config is not Enabled, or the
        // repository declined to start one.
        val usable = session.eligible() && config.value is GooglePlayConfigState.Enabled
        if (!usable) return null
        return billingRepository.beginStoreAttempt()?.let(::StoreAttempt)
    }

    suspend fun onPurchased(token: String, attempt: StoreAttempt?) =
        handle(token, attempt, TokenSource.PURCHASE_FLOW)

    suspend fun onPurchasePending(attempt: StoreAttempt?) {
        if (!available) return
        // Gated by the session as captured now: a pending event after
        // sign-out, limited scope, or reset must be unobservable.
        val epoch = session.epoch
        if (session.eligible()) {
            session.forAccount(epoch) {
                session.notice.value = StoreNotice.PURCHASE_PENDING
            }
        }
        // The attempt is failed even when the notice was suppressed by the eligibility check.
        attempt?.let { attempts.fail(it, AppError.Billing.StorePurchasePending) }
    }

    suspend fun onAttemptCanceled(attempt: StoreAttempt) =
        attempts.end(attempt, terminal = PurchaseState.Idle, stage = "CANCELED")

    suspend fun onAttemptFailed(attempt: StoreAttempt, error: AppError.Billing) =
        attempts.fail(attempt, error)

    suspend fun onOwnedPurchaseFound(token: String, attempt: StoreAttempt?) =
        handle(token, attempt, TokenSource.OWNED)

    suspend fun onTokenReported(token: String, source: TokenSource) =
        handle(token, null, source)

    // Wake the queue so held tokens get submitted.
    fun flushPending() {
        if (session.eligible()) session.scope.launch { purchaseFlow.flush(force = false) }
    }

    // Submits anything we hold, then activates a purchase still processing for
    // this account once every submission was accepted or the store reports the
    // account active.
    fun checkStatus() {
        if (!session.eligible()) return
        session.scope.launch {
            // The epoch is read before the flush, so the processing lookup targets the account as
            // it was when the check began.
            val epoch = billingRepository.currentAccountEpoch()
            val allAccepted = purchaseFlow.flush(force = true)
            // A null store status counts as not active.
            val active = billingRepository.storeActive() == true
            val processing = billingRepository.processingStoreEpoch(epoch)
            // Activation needs a processing purchase for that epoch plus either every submission
            // accepted or an active store.
            if (processing != null && (allAccepted || active)) {
                billingRepository.activateStore(processing)
            }
        }
    }

    private suspend fun handle(token: String, attempt: StoreAttempt?, source: TokenSource) {
        if (!available) return
        purchaseFlow.handleToken(token, attempt, source)
    }

    private suspend fun watchSessions() {
        // Only an end that follows a seen start resets the session.
        var sessionSeen = false
        authRepository.sessionLifecycle.collect { started ->
            // Per-signal isolation: one throwing handler must neither end
            // the watcher nor lose its own diagnostic.
            try {
                if (started) {
                    sessionSeen = true
                    // An explicit session start forces a config refresh, unlike the unforced
                    // usable edge in init.
                    onSessionUsable(force = true)
                } else if (sessionSeen) {
                    sessionSeen = false
                    configLoader.endSession(reset = session::end)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                warnPlay(
                    if (started) "handling a session start failed" else "handling a session end failed",
                    error,
                )
            }
        }
    }

    // A usable-session edge refreshes the config first, then pulls in held
    // tokens.
    private fun onSessionUsable(force: Boolean) {
        configLoader.refresh(force)
        flushPending()
    }

}
