/*
 * Enumerates which purchase rails a region allows and derives boolean checks from the value, so
 * callers can test capabilities instead of matching on constants.
 */
package com.brivofen.data.billing

/**
 * Region-driven purchase switch: which purchase paths (hosted site, Google Play, App Store) are
 * offered from the device's region.
 */
enum class PurchaseChannel {
    /** No purchase paths from this region. */
    NONE,

    /** Only hosted-site purchases (WATA/PLATEGA). */
    EXTERNAL,

    /** Only Google Play Billing. */
    GOOGLE_PLAY,

    /** Both rails: the hosted site and Google Play Billing. */
    EXTERNAL_AND_GOOGLE_PLAY,

    /** Only the iOS App Store (StoreKit). */
    APP_STORE,

    /** Only the website. */
    WEBSITE,

    /** The iOS App Store and the website. */
    APP_STORE_AND_WEBSITE,
    /**
     * The semicolon ends the constant list so properties can follow. The checks overlap.
     * APP_STORE_AND_WEBSITE makes sellsThroughAppStore and sellsOnWebsite true but
     * sellsOnlyThroughStore false. EXTERNAL_AND_GOOGLE_PLAY allows external payment but is not
     * store-only. NONE makes every check false.
     */
    ;

    /** Any purchase action is offered from this region. */
    val offersPurchase: Boolean get() = this != NONE

    /** The hosted-site (WATA/PLATEGA) purchase path is open. */
    val allowsExternalPayment: Boolean get() = this == EXTERNAL || this == EXTERNAL_AND_GOOGLE_PLAY

    /** The iOS App Store (StoreKit) rail is offered. */
    val sellsThroughAppStore: Boolean get() = this == APP_STORE || this == APP_STORE_AND_WEBSITE

    /** The purchase runs only through a mobile store (Google Play or the iOS App Store). */
    val sellsOnlyThroughStore: Boolean get() = this == GOOGLE_PLAY || this == APP_STORE

    /** The website rail is offered from this region. */
    val sellsOnWebsite: Boolean get() = this == WEBSITE || this == APP_STORE_AND_WEBSITE
}
