package com.brivofen.data.billing.googleplay

import com.brivofen.data.billing.StoreProvider
import kotlinx.coroutines.flow.StateFlow

/**
 * The store billing backend behind the payment settings.
 */
interface StoreBilling {

    /** The store provider behind this backend. */
    val provider: StoreProvider

    /** The most recently known store catalog. */
    val catalog: StateFlow<StoreCatalog>

    /** Refreshes the store catalog. */
    fun refreshCatalog()

    /**
     * Starts a purchase of the given base plan. `offerId == null` selects the base plan without an
     * offer.
     */
    fun purchase(basePlanId: String, offerId: String? = null)

    /** `true` while the subscription is suspended. */
    val suspendedSubscription: StateFlow<Boolean>

    /** `true` while there is a purchase that has not been confirmed. */
    val hasUnconfirmedPurchase: StateFlow<Boolean>

    /** The notice currently to be shown to the user, if any. */
    val notice: StateFlow<StoreNotice?>

    /** The user has seen the notice; clears it. */
    fun dismissNotice()

    /** Checks the purchase status manually. */
    fun checkStatus()

    /** `true`: restoring purchases is supported. */
    val restoreSupported: Boolean

    /** The state of restoring purchases. */
    val restoreState: StateFlow<StoreRestoreState>

    /** Restores the purchases recorded by the store. */
    fun restorePurchases()

    /** The user has acknowledged the restore result; clears it. */
    fun dismissRestoreResult()

    /** Opens the subscription management. */
    fun openSubscriptionCenter(manageUrl: String?)

    /** Opens the payment settings. */
    fun openPaymentSettings()
}
