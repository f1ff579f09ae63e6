/*
 * Pairs the reason an offer was made with its sanitised relative path, which falls back to a fixed
 * default when invalid.
 */
package com.brivofen.data.billing.appstore

/**
 * A web-checkout offer: the reason it was made and the relative [path] to open.
 */
data class AppStoreWebCheckoutOffer(
    val reason: AppStoreWebCheckoutReason,
    val path: String,
) {
    companion object {
        /** Fallback path for a missing or invalid one. */
        const val DEFAULT_PATH = "/plans"
    }
}
