/*
 * Resets the whitelist-pack purchase state on every emission, whatever the value. It first cancels
 * any running poll job. Then, under the account lock, it advances the account epoch, clears the
 * resumed flag, sets the attempt back to IDLE and clears the stored record.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class AccountResetCollector(private val purchases: WhitelistPackPurchases) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Stop polling and reset the purchase state under a new account epoch.
        purchases.pollJob.get()?.cancel()
        purchases.accountLock.withLock {
            purchases.accountEpoch++
            purchases.resumed = false
            purchases._attempt.value = WhitelistPackAttempt.IDLE
            purchases.store.clear()
        }
    }
}
