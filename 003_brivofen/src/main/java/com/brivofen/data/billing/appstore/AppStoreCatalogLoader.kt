/*
 * Turns the App Store config and StoreKit product data into a StoreCatalog state for the paywall.
 * refresh bumps a generation counter, publishes Loading and launches loadCatalog. loadCatalog
 * reads the first config value, asks StoreKit for the plans' product IDs, then joins the returned
 * products back to the plans by product ID. A load writes its result only while its ticket still
 * matches the latest generation. StoreKit failures are mapped to unavailable reasons by the
 * extension at the end.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.StoreAvailability
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreOffer
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Loads the App Store plan catalogue.
 *
 * Every failure collapses to [StoreAvailability.Unavailable] rather than throwing, so the paywall
 * can show a reason.
 */
internal class AppStoreCatalogLoader(
    private val config: Flow<AppStoreConfig?>,
    private val kit: AppStoreKit,
    private val appScope: CoroutineScope,
) {
    /**
     * Starts as Loading, so collectors have a value before the first refresh.
     */
    private val _state = MutableStateFlow<StoreCatalog>(
        StoreCatalog(StoreProvider.APP_STORE, StoreAvailability.Loading)
    )
    val state: StateFlow<StoreCatalog> = _state.asStateFlow()

    // Bumped per refresh so a superseded load can't overwrite a newer outcome.
    private var generation = 0

    fun refresh() {
        // Example: two quick refreshes give tickets 1 and 2. If load 1 finishes after refresh 2
        // has run, its ticket no longer equals generation, so its writes are skipped.
        val ticket = ++generation
        _state.value = StoreCatalog(StoreProvider.APP_STORE, StoreAvailability.Loading)
        appScope.launch { loadCatalog(ticket) }
    }

    private suspend fun loadCatalog(ticket: Int) {
        val cfg = config.first()
        // A null config and a config that fails the purchasesEnabled check both end in
        // BILLING_UNAVAILABLE.
        val commerceConfig = cfg?.takeIf { appStorePurchasesEnabled(it.purchasesEnabled) }
        if (commerceConfig == null) {
            if (ticket == generation) {
                _state.value = StoreCatalog(StoreProvider.APP_STORE, StoreAvailability.Unavailable(StoreUnavailableReason.BILLING_UNAVAILABLE))
            }
            return
        }
        // The plans' product IDs are collapsed into a set, so duplicates are requested from
        // StoreKit only once.
        val products = when (val result = kit.products(commerceConfig.plans.map { it.productId }.toSet())) {
            is StoreKitResult.Success -> result.value
            is StoreKitResult.Failure -> {
                if (ticket == generation) {
                    _state.value = StoreCatalog(StoreProvider.APP_STORE, StoreAvailability.Unavailable(result.reason.unavailableReason()))
                }
                return
            }
        }
        // Checked again after the StoreKit call, since a newer refresh may have started while it
        // ran. Nothing below suspends, so the later writes need no further check.
        if (ticket != generation) return

        val byProductId = products.associateBy { it.productId }
        // Offers keep the config's plan order. A plan is dropped if StoreKit did not return its
        // product or if offerOf rejects the product.
        val offers = commerceConfig.plans.mapNotNull { plan ->
            byProductId[plan.productId]?.let { product -> offerOf(plan, product) }
        }
        // If every plan was dropped, the result is NO_PRODUCTS even though StoreKit itself
        // succeeded.
        if (offers.isEmpty()) {
            _state.value = StoreCatalog(
                StoreProvider.APP_STORE,
                StoreAvailability.Unavailable(StoreUnavailableReason.NO_PRODUCTS),
            )
            return
        }
        _state.value = StoreCatalog(StoreProvider.APP_STORE, StoreAvailability.Available(offers))
    }
}

/**
 * Returns null when the price or billing period is blank. Names cross over: the offer's productId
 * is the plan ID and its basePlanId is the StoreKit product ID, which purchase later passes to
 * AppStorePurchases.
 */
private fun offerOf(plan: AppStoreProductPlan, product: StoreKitProduct): StoreOffer? {
    if (product.displayPrice.isBlank() || product.billingPeriod.isBlank()) return null
    return StoreOffer(
        productId = plan.planId,
        displayName = plan.planName,
        basePlanId = plan.productId,
        billingPeriodDays = plan.periodDays,
        formattedPrice = product.displayPrice,
        priceMicros = product.priceMicros,
        currencyCode = product.currencyCode,
        billingPeriod = product.billingPeriod,
    )
}

/**
 * Normalizes an ISO-8601 subscription period ("P1M", "P1Y"), mapping "P12M" to "P1Y".
 */
private fun isoLengthOf(period: String): String = when (period.trim().uppercase()) {
    "P12M" -> "P1Y"
    else -> period.trim().uppercase()
}

/**
 * NETWORK and UNKNOWN both map to the generic ERROR reason. Because this when is an expression
 * with no else branch, any new StoreKitFailure value must be mapped here before it compiles.
 */
private fun StoreKitFailure.unavailableReason(): StoreUnavailableReason = when (this) {
    StoreKitFailure.NETWORK -> StoreUnavailableReason.ERROR
    StoreKitFailure.NOT_ALLOWED -> StoreUnavailableReason.NOT_ALLOWED
    StoreKitFailure.NOT_AVAILABLE -> StoreUnavailableReason.BILLING_UNAVAILABLE
    StoreKitFailure.PRODUCT_UNAVAILABLE -> StoreUnavailableReason.NO_PRODUCTS
    StoreKitFailure.UNKNOWN -> StoreUnavailableReason.ERROR
}
