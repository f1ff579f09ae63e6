/*
 * Implements the whitelist purchase witness over one shared quota repository. prepare refreshes a
 * stale reading, and baseline snapshots the held quantities into a WhitelistTopUpAttempt.
 * awaitArrival then watches the repository's state for a reading that creditedBy accepts.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.whitelist.WhitelistQuotaSource

import kotlinx.coroutines.flow.first

/**
 * [WebPurchaseWitness] for the whitelist flavor, watching this device's
 * own quota readings. The baseline takes the quantities the app holds
 * from an answer — or refreshes the repository once when it holds none.
 */
internal class WhitelistTrafficWitness(
    private val quota: WhitelistQuotaRepository,
) : WebPurchaseWitness<WhitelistTopUpAttempt> {

    override suspend fun prepare() {
        // Refreshes only when the held reading is stale.
        quota.refreshIfStale()
    }

    override suspend fun baseline(): WhitelistTopUpAttempt? {
        // A held reading is used only when its source is ANSWER. Otherwise a single refresh
        // supplies it.
        val held = quota.state.value?.takeIf { it.source == WhitelistQuotaSource.ANSWER }
            ?: quota.refresh()
            ?: return null // no quota reading — nothing to watch against
        return WhitelistTopUpAttempt(
            startedAtEpochSeconds = appStoreNowEpochSeconds(),
            packBalanceBytes = held.packBalanceBytes,
            windowRemainingBytes = held.windowRemainingBytes,
            resetsAtEpochSeconds = held.resetsAtEpochSeconds,
        )
    }

    /**
     * pollUntil receives a forced refresh and a suspend on the first state that creditedBy
     * accepts. Its Boolean is returned unchanged.
     */
    override suspend fun awaitArrival(attempt: WhitelistTopUpAttempt): Boolean =
        pollUntil(
            { quota.refresh(true) },
            { quota.state.first { attempt.creditedBy(it) } },
        )
}
