package com.brivofen.data.billing.googleplay

import kotlinx.coroutines.flow.StateFlow

/** Facade-ul Play Billing pentru UI: catalog, cumparare de abonament si starea lui. */
interface StoreBilling {
    /** Catalogul de oferte al magazinului. */
    val catalog: StateFlow<StoreCatalog>

    /** Re-interogheaza catalogul. */
    fun refreshCatalog()

    /** Porneste cumpararea pentru planul de baza dat. */
    fun purchase(basePlanId: String)

    /** True cand abonamentul e suspendat. */
    val suspendedSubscription: StateFlow<Boolean>

    /** True cat timp exista o cumparare neconfirmata. */
    val hasUnconfirmedPurchase: StateFlow<Boolean>

    /** Mesajul curent de afisat, sau null. */
    val notice: StateFlow<StoreNotice?>

    /** Marcheaza mesajul curent drept vazut. */
    fun dismissNotice()

    /** Cere o verificare a starii abonamentului. */
    fun checkStatus()

    /** Deschide gestionarea abonamentului; [manageUrl] poate lipsi. */
    fun openSubscriptionCenter(manageUrl: String?)
}
