package com.brivofen.data.billing

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Wakeup recheck for marked-unavailable payments.
 * Sleeps in steps of the earlier of:
 *
 *  - the remaining time until `lapsesAt`, OR
 *  - [BillingRepository.MARK_RECHECK_INTERVAL],
 *
 * until `lapsesAt` has passed, then re-probes
 * [BillingRepository.refreshPaymentAvailability].
 *
 * The capped delay (`min(lapsesAt - now, MARK_RECHECK_INTERVAL)`)
 * keeps each sleep bounded while the outer
 * `while (Clock.System.now() < lapsesAt)` loop waits out the
 * full lapse.
 */
internal class MarkUnavailableRecheck(
    private val lapsesAt: Instant,
    private val repository: BillingRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A lapsesAt already in the past skips the loop and probes at once.
        while (Clock.System.now() < lapsesAt) {
            val untilLapse = lapsesAt - Clock.System.now()
            // With a 30 s interval, 70 s left sleeps 30, 30, then 10.
            val sleepFor = minOf(untilLapse, BillingRepository.MARK_RECHECK_INTERVAL)
            delay(sleepFor)
        }
        // A cancelled delay throws, so the probe is then skipped.
        repository.refreshPaymentAvailability()
    }
}
