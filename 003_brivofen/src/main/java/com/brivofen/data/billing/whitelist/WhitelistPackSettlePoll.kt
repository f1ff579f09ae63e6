/*
 * Checks a pending purchase's invoice status over and over and passes it to the purchases' settle
 * step, waiting between rounds. It stops once settle succeeds or the stored record no longer
 * matches.
 */
package com.brivofen.data.billing.whitelist

import kotlin.time.TimeSource
import kotlinx.coroutines.delay

// Polls the pending purchase until it settles or the stored record is gone or replaced.
internal class WhitelistPackSettlePoll(
    private val first: PendingWhitelistPack,
    private val purchases: WhitelistPackPurchases,
    private val epoch: Int,
    private val started: TimeSource.Monotonic.ValueTimeMark,
) {
    suspend operator fun invoke(): Boolean {
        var record: PendingWhitelistPack? = first
        while (true) {
            if (record == null) return true
            // Status is null when there is no invoiceId or when the status call fails, because
            // getOrNull turns a failure into null rather than throwing.
            val status = record.invoiceId?.let { WhitelistPackWire.status(purchases.api, it).getOrNull() }
            if (purchases.settle(epoch, record, status, announce = true)) return true
            // For example, at 10 s after start the wait is 2.5 s, and from 15 s onward it is 5 s.
            val fast = started.elapsedNow().inWholeMilliseconds < POLL_FAST_FOR_MS
            delay(if (fast) POLL_INTERVAL_MS else POLL_SLOW_INTERVAL_MS)
            val stored = purchases.store.get()
            // Because records are compared by idempotency key, a cleared store or a different
            // purchase makes record null, and the next round returns true.
            val same = stored?.idempotencyKey == first.idempotencyKey
            record = if (same) stored else null
        }
    }
}
