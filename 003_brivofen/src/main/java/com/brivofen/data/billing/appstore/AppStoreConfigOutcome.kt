/*
 * Result of one config fetch; the enabled and disabled cases may both carry an optional web
 * checkout offer.
 */
package com.brivofen.data.billing.appstore

internal sealed interface AppStoreConfigOutcome {
    data class Enabled(
        val config: AppStoreConfig,
        val webCheckout: AppStoreWebCheckoutOffer?,
    ) : AppStoreConfigOutcome

    data class Disabled(val webCheckout: AppStoreWebCheckoutOffer? = null) : AppStoreConfigOutcome

    /**
     * The retry delay may be null.
     */
    data class RateLimited(val retryAfterSeconds: Long?) : AppStoreConfigOutcome

    data object Failed : AppStoreConfigOutcome
}
