/*
 * Passes one shared api, auth repository and app scope to both the catalog and the purchases
 * component, so purchases works with this same catalog instance.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Composition root for the whitelist-pack subsystem. Builds the catalog and
 * the purchases machine; the on-success trigger refreshes the whitelist quota
 * and the working set.
 */
class WhitelistPacks(
    api: WhitelistPackApi,
    preferencesStore: PreferencesStore,
    authRepository: AuthRepository,
    billingRepository: BillingRepository,
    whitelistQuota: WhitelistQuotaRepository,
    workingSetRepository: WorkingSetRepository,
    appScope: CoroutineScope,
) {
    /**
     * Declared before purchases because Kotlin initializes properties top to bottom, and purchases
     * reads this value.
     */
    val catalog = WhitelistPackCatalog(api, authRepository, appScope)

    /**
     * The store is created here and not exposed. afterCredit forces a quota refresh, then a
     * working-set refresh, forced and after any one in flight.
     */
    val purchases: WhitelistPackPurchases = WhitelistPackPurchases(
        api = api,
        store = WhitelistPackStore(preferencesStore),
        authRepository = authRepository,
        billingRepository = billingRepository,
        catalog = catalog,
        afterCredit = {
            whitelistQuota.refresh(refreshBilling = true)
            workingSetRepository.refresh(force = true, afterInFlight = true)
        },
        appScope = appScope,
    )
}
