/*
 * Coordinates web checkout for two products by building one WebPurchaseTrack per kind and sending
 * every kind-based call to the matching track. Both tracks share one callback that launches an
 * entitlement reread on the app scope, so a change seen by either track refreshes all
 * entitlements. A collector started at construction follows the session lifecycle. A session start
 * is handled like a return to the app, and a sign-out after a seen start ends both tracks'
 * sessions. The offer is a state flow that follows the App Store config.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Web checkout for the two web-purchased products, a subscription and a
 * whitelist traffic top-up, each handled by its own [WebPurchaseTrack].
 * Both tracks share one entitlement reread and follow the session lifecycle.
 */
internal class AppStoreWebCheckout(
    private val purchases: AppStorePurchases,
    billingRepository: BillingRepository,
    entitlementRefresh: EntitlementRefresh,
    preferences: PreferencesStore,
    private val authRepository: AuthRepository,
    whitelistQuota: WhitelistQuotaRepository,
    private val appScope: CoroutineScope,
) {

    /**
     * Launching on appScope lets the callback return at once and the reread outlive its caller;
     * each call starts its own coroutine, so rapid changes can run rereads that overlap.
     */
    private val rereadAll: () -> Unit = {
        appScope.launch { entitlementRefresh.rereadAll() }
    }
    /**
     * Each track keeps its attempt under its own preferences key with its own serializer, so the
     * two checkouts never overwrite each other's stored attempt.
     */
    internal val subscription = WebPurchaseTrack(
        kind = WebCheckoutKind.SUBSCRIPTION,
        store = WebAttemptStore(
            preferences, KEY_SUBSCRIPTION, WebCheckoutAttempt.serializer(),
        ),
        witness = SubscriptionWitness(billingRepository),
        onArrival = rereadAll,
        authRepository = authRepository,
        appScope = appScope,
    )
    internal val whitelistTraffic = WebPurchaseTrack(
        kind = WebCheckoutKind.WHITELIST_TRAFFIC,
        store = WebAttemptStore(
            preferences, KEY_WHITELIST_TRAFFIC, WhitelistTopUpAttempt.serializer(),
        ),
        witness = WhitelistTrafficWitness(whitelistQuota),
        onArrival = rereadAll,
        authRepository = authRepository,
        appScope = appScope,
    )

    fun phaseOf(kind: WebCheckoutKind): StateFlow<AppStoreWebCheckoutPhase> =
        trackOf(kind).phase

    /** The current web-checkout offer, derived from the App Store config and
     * seeded with the config's current value. */
    val offer: StateFlow<AppStoreWebCheckoutOffer?> =
        purchases.config
            .map { it.webCheckoutOffer }
            .stateIn(
                appScope,
                SharingStarted.Eagerly,
                purchases.config.value.webCheckoutOffer,
            )

    /**
     * Starts the web checkout for [kind] on its track; [open] opens the
     * checkout page. Returns the track's result.
     */
    suspend fun start(kind: WebCheckoutKind, open: suspend () -> Boolean): Boolean =
        trackOf(kind).start(open)

    /**
     * Refreshes the App Store config if it is stale, then prepares the track
     * for [kind].
     */
    suspend fun prepare(kind: WebCheckoutKind) {
        // The config refresh is awaited first, so the track always prepares after any stale config
        // has been refreshed.
        purchases.refreshConfigIfStale()
        trackOf(kind).prepare()
    }

    /**
     * Return to the app: lets both tracks handle it.
     */
    fun onReturn() {
        // Both tracks are told whichever one started a checkout, and the subscription track always
        // goes first.
        subscription.onReturn()
        whitelistTraffic.onReturn()
    }

    fun consumeActivation(kind: WebCheckoutKind) {
        trackOf(kind).consumeActivation()
    }

    /**
     * The when is an expression with no else branch, so a new WebCheckoutKind value must be mapped
     * here before this compiles.
     */
    private fun trackOf(kind: WebCheckoutKind) = when (kind) {
        WebCheckoutKind.SUBSCRIPTION -> subscription
        WebCheckoutKind.WHITELIST_TRAFFIC -> whitelistTraffic
    }

    /** Session changes are watched for as long as the app scope lives. */
    init {
        // Init blocks run after the property initializers above it, so both tracks exist before
        // the collector can call onReturn or endSession.
        appScope.launch {
            watchSessions()
        }
    }

    private suspend fun watchSessions() {
        // Only a sign-out that follows a seen sign-in ends the tracks' sessions.
        var sessionSeen = false
        // For events true, false, false, the first sets the flag and calls onReturn, the second
        // ends both sessions and clears the flag, and the third is ignored, as is a false before
        // any true.
        authRepository.sessionLifecycle.collect { started ->
            // A failed session change is logged so that collecting goes on.
            runCatching {
                if (started) {
                    sessionSeen = true
                    onReturn()
                } else {
                    // This leaves only this event's handling; collection goes on with the next
                    // event.
                    if (!sessionSeen) return@runCatching
                    sessionSeen = false
                    // If this throws, the whitelist track's endSession is skipped for this event,
                    // while sessionSeen is already false.
                    subscription.endSession()
                    whitelistTraffic.endSession()
                }
            }.onFailure {
                // runCatching also catches cancellation, and rethrowing it lets the collector stop
                // when appScope is cancelled rather than logging it.
                if (it is CancellationException) throw it
                warnAppStore("web checkout: handling a session change failed", it)
            }
        }
    }

    companion object {
        /** Host and path of the checkout return link. */
        const val RETURN_HOST = "billing"
        const val RETURN_PATH = "/return"

        /** Platform tag for the checkout return. */
        const val APP_RETURN = "ios"

        /**
         * The two keys must differ, since each WebAttemptStore reads and writes only its own key.
         */
        private const val KEY_SUBSCRIPTION = "billing_web_checkout_attempt_v1"
        private const val KEY_WHITELIST_TRAFFIC = "billing_web_topup_attempt_v1"
    }
}
