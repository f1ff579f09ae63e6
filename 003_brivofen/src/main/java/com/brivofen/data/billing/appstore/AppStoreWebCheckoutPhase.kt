/*
 * The flow is always in exactly one of three singleton states: idle, checking or activated.
 */
package com.brivofen.data.billing.appstore

/** Phase of the web-checkout flow. */
sealed interface AppStoreWebCheckoutPhase {
    data object Idle : AppStoreWebCheckoutPhase
    data object Checking : AppStoreWebCheckoutPhase
    data object Activated : AppStoreWebCheckoutPhase
}
