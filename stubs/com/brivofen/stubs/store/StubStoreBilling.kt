// Stand-in for the Google Play Billing client (`StoreBilling`): offers the plans of the Play
// config the backend hands out, and a purchase is a sale recorded in [StubPlayStore] whose token
// goes to GooglePlayPurchases as Play's purchase callback would. The sale stays unpaid.
package com.brivofen.stubs.store

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.GooglePlayConfigState
import com.brivofen.data.billing.googleplay.GooglePlayPurchases
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.data.billing.googleplay.StoreOffer
import com.brivofen.data.billing.googleplay.StoreRestoreState
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StubStoreBilling(
    private val purchases: GooglePlayPurchases,
    private val scope: CoroutineScope,
) : StoreBilling {
    override val provider = StoreProvider.GOOGLE_PLAY

    override val catalog: StateFlow<StoreCatalog> = purchases.config.map { state ->
        when (state) {
            is GooglePlayConfigState.Enabled -> StoreCatalog.Ready(
                state.config.plans.map {
                    // Play would add its localised price; the stand-in knows none.
                    StoreOffer(it.planId, it.planName, it.basePlanId, it.periodDays, "", 0, "", "P${it.periodDays}D")
                },
            )
            GooglePlayConfigState.Disabled -> StoreCatalog.Unavailable(StoreUnavailableReason.NOT_ALLOWED)
            GooglePlayConfigState.Unavailable -> StoreCatalog.Unavailable(StoreUnavailableReason.BILLING_UNAVAILABLE)
            else -> StoreCatalog.Loading
        }
    }.stateIn(scope, SharingStarted.Eagerly, StoreCatalog.Loading)

    override fun refreshCatalog() = purchases.requestConfig()

    override fun purchase(basePlanId: String, offerId: String?) {
        scope.launch {
            val config = (purchases.config.value as? GooglePlayConfigState.Enabled)?.config ?: return@launch
            val attempt = purchases.beginAttempt() ?: return@launch
            if (config.plans.none { it.basePlanId == basePlanId }) {
                purchases.onAttemptFailed(attempt, AppError.Billing.StoreItemUnavailable)
                return@launch
            }
            val sale = StubPlayStore.sell(config.productId, basePlanId, config.obfuscatedAccountId)
            purchases.onPurchased(sale.token, attempt)
        }
    }

    override val suspendedSubscription: StateFlow<Boolean> = MutableStateFlow(false)
    override val hasUnconfirmedPurchase: StateFlow<Boolean> = purchases.hasUnconfirmedPurchase
    override val notice: StateFlow<StoreNotice?> = purchases.notice

    override fun dismissNotice() = purchases.dismissNotice()

    override fun checkStatus() = purchases.checkStatus()

    override val restoreSupported = true
    private val _restoreState = MutableStateFlow<StoreRestoreState>(StoreRestoreState.Idle)
    override val restoreState: StateFlow<StoreRestoreState> = _restoreState

    /**
     * Reports every sale Play holds for the configured account, as Play's purchase query does, and
     * ends restored only when the backend granted one of them (acknowledged it with Play).
     */
    override fun restorePurchases() {
        val account = (purchases.config.value as? GooglePlayConfigState.Enabled)?.config?.obfuscatedAccountId ?: return
        _restoreState.value = StoreRestoreState.Restoring
        scope.launch {
            val owned = StubPlayStore.salesTo(account)
            owned.forEach { purchases.onOwnedPurchaseFound(it.token, null) }
            _restoreState.value = if (owned.any { it.acknowledged }) StoreRestoreState.Restored else StoreRestoreState.NothingToRestore
        }
    }

    override fun dismissRestoreResult() {
        _restoreState.value = StoreRestoreState.Idle
    }

    // Play's own subscription and payment screens are not on this machine.
    override fun openSubscriptionCenter(manageUrl: String?) = Unit

    override fun openPaymentSettings() = Unit
}
