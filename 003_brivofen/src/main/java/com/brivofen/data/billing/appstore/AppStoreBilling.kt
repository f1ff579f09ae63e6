/*
 * Adapts the App Store purchase flow to the shared StoreBilling interface. Most state flows and
 * actions are forwarded straight to AppStorePurchases. The catalogue comes from an
 * AppStoreCatalogLoader built over the same config flow and StoreKit bridge. refreshCatalog asks
 * for a config refresh before reloading the catalogue, and the subscription-center action runs on
 * the main dispatcher inside appScope.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.data.billing.googleplay.StoreRestoreState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * App Store implementation of [StoreBilling].
 *
 * - [purchases] drives the StoreKit purchase, notice and restore state.
 * - [catalog] is loaded from StoreKit by [AppStoreCatalogLoader].
 * - [suspendedSubscription] is always false.
 * - Subscription management opens the App Store subscriptions sheet, falling back to a URL;
 *   payment settings open Apple's billing URL.
 */
class AppStoreBilling internal constructor(
    private val purchases: AppStorePurchases,
    private val kit: AppStoreKit,
    /** Opens an external link; used for Apple account URLs. */
    private val openExternal: (String) -> Unit,
    private val appScope: CoroutineScope,
) : StoreBilling {

    /**
     * Built from purchases.config, so each catalogue load reads whatever that flow yields first.
     */
    private val catalogLoader = AppStoreCatalogLoader(purchases.config, kit, appScope)

    override val provider: StoreProvider = StoreProvider.APP_STORE
    override val catalog: StateFlow<StoreCatalog> = catalogLoader.state
    override val suspendedSubscription: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
    override val hasUnconfirmedPurchase: StateFlow<Boolean> = purchases.hasUnconfirmedPurchase
    override val notice: StateFlow<StoreNotice?> = purchases.notice
    override val restoreSupported: Boolean = true
    override val restoreState: StateFlow<StoreRestoreState> = purchases.restoreState

    override fun refreshCatalog() {
        // Config refresh is requested before the loader publishes Loading and launches its own
        // load coroutine.
        purchases.refreshConfigIfStale()
        catalogLoader.refresh()
    }

    /**
     * offerId is not used, since the App Store purchase takes only basePlanId. For offers built by
     * the catalogue loader, basePlanId holds the StoreKit product ID.
     */
    override fun purchase(basePlanId: String, offerId: String?) =
        purchases.purchase(basePlanId)

    override fun dismissNotice() = purchases.dismissNotice()

    override fun checkStatus() = purchases.checkStatus()

    override fun restorePurchases() = purchases.restorePurchases()

    override fun dismissRestoreResult() = purchases.dismissRestoreResult()

    override fun openSubscriptionCenter(manageUrl: String?) {
        // When the StoreKit sheet can't be shown, fall back to opening the manage URL externally.
        appScope.launch(Dispatchers.Main) {
            // Only a false result leads to the journal entry and the external link. When the sheet
            // is presented, nothing else happens.
            val presented = kit.showManageSubscriptions()
            if (!presented) {
                journalStoreKit(STEP_MANAGE, OUTCOME_SHEET_FAILED)
                // URL precedence is the caller's manageUrl, then the enabled config's manageUrl,
                // then the fixed subscriptions constant. For example, a null argument with an
                // enabled config that carries a manage URL opens the config's URL.
                openExternal(
                    manageUrl ?: purchases.enabledConfig?.manageUrl ?: APPLE_SUBSCRIPTIONS_URL,
                )
            }
        }
    }

    override fun openPaymentSettings() {
        // Always opens the fixed billing constant, and no StoreKit sheet is attempted.
        openExternal(APPLE_BILLING_URL)
    }

    private companion object {
        const val APPLE_SUBSCRIPTIONS_URL = "https://apps.apple.com/account/subscriptions"
        const val APPLE_BILLING_URL = "https://apps.apple.com/account/billing"
        /**
         * These step and outcome tags are passed to journalStoreKit when the manage sheet fails to
         * show.
         */
        const val STEP_MANAGE = "manage"
        const val OUTCOME_SHEET_FAILED = "sheet_failed"
    }
}
