package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreIntroOffer
import com.brivofen.data.billing.googleplay.StoreOffer
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import com.brivofen.data.billing.googleplay.isoDaysOf
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Translates the App Store config into the catalog StoreKit can actually sell.
 *
 * Unknown/Loading configs keep the screen a spinner, Unavailable and Disabled settle on a reason,
 * and an Enabled config asks StoreKit for its products. Only one product load runs at a time.
 *
 * Intro offers are gated per subscription group: only an ELIGIBLE answer attaches a trial,
 * anything else leaves the offer without one.
 */
internal class AppStoreCatalogLoader(
  private val config: StateFlow<AppStoreConfigState>,
  private val kit: AppStoreKit,
  private val scope: CoroutineScope,
) {
  private val _state = MutableStateFlow<StoreCatalog>(StoreCatalog.Loading)
  val state: StateFlow<StoreCatalog> = _state.asStateFlow()

  /** The in-flight product load; cancelled as soon as no config wants it any more. */
  private val inFlight = AtomicReference<Job?>(null)

  /**
   * Collects the config for the loader's whole lifetime in scope and passes each distinct value to
   * load, so the newest config decides the state. Two Enabled values count as equal when their
   * config fields are equal, and any two Disabled values count as equal.
   */
  init {
    scope.launch {
      config
        .distinctUntilChanged { a, b ->
          // An equal Enabled config, or Disabled again, needs no new load.
          (a is AppStoreConfigState.Enabled && b is AppStoreConfigState.Enabled && a.config == b.config) ||
            (a is AppStoreConfigState.Disabled && b is AppStoreConfigState.Disabled)
        }
        .collect { load(it) }
    }
  }

  /**
   * Re-runs load with the current config value. For an Enabled config this starts a fresh product
   * query even when the config has not changed, and cancels any load still running.
   */
  fun refresh() = load(config.value)

  /**
   * Every case except Enabled settles synchronously. Settling cancels any product load started by
   * an earlier Enabled config before the new state is written.
   */
  private fun load(config: AppStoreConfigState) {
    when (config) {
      // Nothing meaningful to show yet / yet again — the screen is a spinner.
      AppStoreConfigState.Unknown, AppStoreConfigState.Loading -> settle(StoreCatalog.Loading)

      // No usable catalog.
      AppStoreConfigState.Unavailable -> settle(StoreCatalog.Unavailable(StoreUnavailableReason.ERROR))

      is AppStoreConfigState.Disabled ->
        settle(StoreCatalog.Unavailable(StoreUnavailableReason.NO_PRODUCTS))

      is AppStoreConfigState.Enabled -> price(config.config)
    }
  }

  private fun settle(value: StoreCatalog) {
    // The atomic swap clears inFlight and cancels the old job in one step. A later price call
    // therefore never finds that job still registered.
    inFlight.getAndSet(null)?.cancel()
    _state.value = value
  }

  /**
   * The job is created LAZY so that it is stored in inFlight, and its predecessor cancelled,
   * before its body can run. A settle arriving after that point finds it and cancels it.
   */
  private fun price(config: AppStoreConfig) {
    val job =
      scope.launch(start = CoroutineStart.LAZY) {
        // Keep an already shown catalog on screen while reloading.
        if (_state.value !is StoreCatalog.Ready) _state.value = StoreCatalog.Loading
        // The result is Ready, Unavailable with NO_PRODUCTS or a reason mapped from the failure,
        // or Unavailable with NOT_ALLOWED when StoreKit reports that payments cannot be made.
        _state.value =
          if (kit.canMakePayments()) {
            val query = kit.loadProducts(config.products.map { it.productId })
            catalogOf(config, query, introEligibilityOf(query))
          } else {
            StoreCatalog.Unavailable(StoreUnavailableReason.NOT_ALLOWED)
          }
      }
    inFlight.getAndSet(job)?.cancel()
    job.start()
  }

  /**
   * StoreKit's eligibility, asked once per distinct subscription group of the loaded products that
   * have an intro offer. NOT_ELIGIBLE is kept silently, UNKNOWN is journalled.
   */
  private suspend fun introEligibilityOf(
    query: StoreKitProducts,
  ): Map<String, StoreKitIntroEligibility> {
    // A failed query yields an empty list, so the map is empty and no product gets a trial.
    val products = (query as? StoreKitProducts.Loaded)?.products.orEmpty()
    // Example: products with intro offers in groups g1, g1 and g2 give two StoreKit questions and
    // a map keyed by g1 and g2. Products without an intro offer are never asked about.
    return products
      .filter { it.introOffer != null }
      .map { it.subscriptionGroupId }
      .distinct()
      .associateWith { group ->
        // A product without a group id cannot be asked about and gets no trial.
        val eligibility =
          if (group.isBlank()) StoreKitIntroEligibility.UNKNOWN
          else kit.introOfferEligibility(group)
        // A blank group and an UNKNOWN answer from StoreKit are journalled the same way.
        if (eligibility == StoreKitIntroEligibility.UNKNOWN) {
          journalStoreKit("intro_eligibility", eligibility.name)
        }
        eligibility
      }
  }

  private fun catalogOf(
    config: AppStoreConfig,
    query: StoreKitProducts,
    eligibility: Map<String, StoreKitIntroEligibility>,
  ): StoreCatalog = when (query) {
    is StoreKitProducts.Failed -> {
      journalStoreKit("products", query.failure.name)
      StoreCatalog.Unavailable(query.failure.unavailableReason())
    }

    is StoreKitProducts.Loaded -> {
      // Exactly the configured products that are sold now, in the config's order: a product
      // returned by StoreKit but not configured is not offered, and a missing one is just left out.
      val byId = query.products.associateBy { it.productId }
      // A product that offerOf rejects is skipped. Only kept offers get their intro field
      // replaced, through copy.
      val offers = config.products.mapNotNull { plan ->
        byId[plan.productId]
          ?.let { product -> offerOf(plan, product)?.copy(intro = introOf(product, eligibility)) }
      }
      // Example: the config lists A and B, and StoreKit returns only C. Offers is empty, returned
      // is 1, matched is 0, and the catalog becomes NO_PRODUCTS.
      if (offers.isEmpty()) {
        // None of the configured products is sold: journal how many StoreKit returned and matched.
        journalStoreKit(
          "products",
          "none_sold",
          extra =
            mapOf(
              "returned" to query.products.size.toString(),
              "matched" to config.products.count { it.productId in byId }.toString(),
            ),
        )
        StoreCatalog.Unavailable(StoreUnavailableReason.NO_PRODUCTS)
      } else {
        StoreCatalog.Ready(offers)
      }
    }
  }

  /**
   * The introductory offer a product sells, if its group is eligible and the offer passes
   * [introRefusalOf]; a refused offer is journalled and left out.
   */
  private fun introOf(
    product: StoreKitProduct,
    eligibility: Map<String, StoreKitIntroEligibility>,
  ): StoreIntroOffer? {
    // There are three gates, in order: the product sells an intro offer, its group answered
    // ELIGIBLE, and introRefusalOf returns null. A group missing from the map fails the second
    // gate.
    val sold = product.introOffer ?: return null
    if (eligibility[product.subscriptionGroupId] != StoreKitIntroEligibility.ELIGIBLE) return null
    val refusal = introRefusalOf(sold, product)
    if (refusal != null) {
      journalStoreKit("intro", refusal, product.productId)
      return null
    }
    // The first argument is passed as null. The price, period and count come unchanged from
    // StoreKit's offer.
    return StoreIntroOffer(
      null,
      sold.displayPrice,
      sold.priceMicros,
      sold.billingPeriod,
      sold.periodCount,
    )
  }

  /**
   * Why the sold offer cannot be used as an intro offer, or null when it can; the string is the
   * journal outcome. A free trial's length is only required to be a whole number of days, it is
   * not compared against the product's billing period.
   */
  private fun introRefusalOf(offer: StoreKitIntroOffer, product: StoreKitProduct): String? = when {
    // Checks run in order and the first match wins, so an OTHER offer is refused whatever its
    // period count or price.
    offer.paymentMode == StoreKitIntroPaymentMode.OTHER -> "mode_${offer.paymentMode.name}"
    // Only single-period offers are accepted. For example, a discount over three periods, with
    // periodCount 3, is refused as "periods".
    offer.periodCount != 1 -> "periods"
    offer.paymentMode == StoreKitIntroPaymentMode.FREE_TRIAL ->
      when {
        offer.priceMicros != 0L -> "price"
        isoDaysOf(offer.billingPeriod) == null -> "trial_length"
        else -> null
      }
    // Modes other than OTHER and FREE_TRIAL reach here. The offer's period must match the
    // product's billing period under isoLengthOf. After that, the price must lie strictly between
    // zero and the product price: against 9_990_000 micros, an offer of 4_990_000 passes and one
    // of 9_990_000 is refused.
    isoLengthOf(offer.billingPeriod) != isoLengthOf(product.billingPeriod) -> "length"
    else ->
      when {
        // A paid intro offer must be cheaper than the product itself.
        offer.priceMicros <= 0L || offer.priceMicros >= product.priceMicros -> "price"
        // A sale price without display text cannot be shown.
        offer.displayPrice.isBlank() -> "price_text"
        else -> null
      }
  }

  /**
   * These names mirror the step and outcome strings that the methods above pass to
   * journalStoreKit.
   */
  private companion object {
    // Journal vocabulary of the product load.
    const val STEP_PRODUCTS = "products"
    const val OUTCOME_NONE_SOLD = "none_sold"
    const val FIELD_RETURNED = "returned"
    const val FIELD_MATCHED = "matched"

    // Journal vocabulary of the introductory-offer attach.
    const val STEP_INTRO_ELIGIBILITY = "intro_eligibility"
    const val STEP_INTRO = "intro"
    const val OUTCOME_INTRO_MODE = "mode_" // + the StoreKit payment-mode name (OTHER)
    const val OUTCOME_INTRO_PERIODS = "periods"
    const val OUTCOME_INTRO_LENGTH = "length"
    const val OUTCOME_INTRO_PRICE = "price"
    const val OUTCOME_INTRO_PRICE_TEXT = "price_text"
    const val OUTCOME_INTRO_TRIAL_LENGTH = "trial_length"
  }
}

/**
 * Returns null when the price or billing period is blank. The offer's basePlanId is the StoreKit
 * product ID, which purchase later passes to AppStorePurchases.
 */
private fun offerOf(plan: AppStoreProductPlan, product: StoreKitProduct): StoreOffer? {
    if (product.displayPrice.isBlank() || product.billingPeriod.isBlank()) return null
    return StoreOffer(
        planId = plan.planId,
        planName = plan.planName,
        basePlanId = plan.productId,
        periodDays = plan.periodDays,
        formattedPrice = product.displayPrice,
        priceAmountMicros = product.priceMicros,
        priceCurrencyCode = product.currencyCode,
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
