/*
 * Config state with no-data Unknown, Unavailable and Loading cases, plus Enabled and Disabled
 * cases that carry data.
 */
package com.brivofen.data.billing.appstore

sealed interface AppStoreConfigState {
    data object Unknown : AppStoreConfigState

    data object Unavailable : AppStoreConfigState

    data object Loading : AppStoreConfigState

    /**
     * Unlike the outcome's Enabled, the offer here defaults to null.
     */
    data class Enabled(
        val config: AppStoreConfig,
        val webCheckout: AppStoreWebCheckoutOffer? = null,
    ) : AppStoreConfigState

    data class Disabled(val webCheckout: AppStoreWebCheckoutOffer? = null) : AppStoreConfigState
}
