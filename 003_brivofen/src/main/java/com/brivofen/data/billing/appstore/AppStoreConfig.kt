/*
 * Holds the app-store billing settings: a bundle id, an account token, product plans and an
 * optional manage URL.
 */
package com.brivofen.data.billing.appstore

/**
 * A null manageUrl means there is no manage link.
 */
data class AppStoreConfig(
    val bundleId: String,
    val appAccountToken: String,
    val products: List<AppStoreProductPlan>,
    val manageUrl: String?,
) {
    // appAccountToken is left out of the string form.
    override fun toString() =
        "AppStoreConfig(bundleId=$bundleId, products=$products, manageUrl=$manageUrl)"
}
