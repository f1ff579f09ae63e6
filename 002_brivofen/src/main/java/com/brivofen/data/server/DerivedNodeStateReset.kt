package com.brivofen.data.server

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.network.runCatchingCancellable
import com.brivofen.data.realdelay.ClearedKeys
import com.brivofen.data.realdelay.ForgottenMeasurements
import com.brivofen.data.realdelay.RealDelaySweeper
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.subscription.SubscriptionSource
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implementation of [NodeStateReset]: wipe the derived node-state caches
 * (real-delay measurements, server keys, failure cooldowns) and queue a full
 * remeasure. [watchTier] collapses repeat reports of one tier into a single
 * reset.
 */
class DerivedNodeStateReset internal constructor(
    private val failureCooldownStore: FailureCooldownStore,
    private val keyCache: ServerKeyCache?,
    private val realDelay: RealDelaySweeper?,
    private val log: (String) -> Unit = {},
) : NodeStateReset {

    private val mutex = Mutex()

    /**
     * Runs the whole wipe under [NonCancellable] and a mutex, so concurrent
     * resets are serialized and a started reset always completes.
     */
    override suspend fun reset(reason: String) {
        withContext(NonCancellable) {
            mutex.withLock {
                val flushed = realDelay?.forgetMeasurements()
                val keysCleared = keyCache?.clear(reason = "node state reset: $reason")
                val cooldowns = runCatchingCancellable {
                    failureCooldownStore.clearAll()
                }.onFailure { // a failed clear keeps the cooldowns; never let it abort the reset
                    log("node state reset: cooldowns not cleared (${it::class.simpleName})")
                }.getOrNull()
                // This is queued after every clear, so the sweep starts from empty caches.
                realDelay?.remeasureAll()
                journal(reason, flushed, keysCleared, cooldowns)
            }
        }
    }

    fun watchTier(subscriptionSource: SubscriptionSource, scope: CoroutineScope) {
        scope.launch {
            // Only this collector touches settled. A block cancelled during the delay never
            // records its value, so a short-lived edge is ignored. For example, false settles,
            // true holds for 5 s, then false returns: the false block finds previous equal to
            // false and does not reset.
            var settled: Boolean? = null
            // Null results are dropped, so they neither trigger a reset nor become the baseline.
            combine(subscriptionSource.tier, subscriptionSource.tierConfirmed) { tier, confirmed ->
                confirmedPaid(tier, confirmed)
            }
                .filterNotNull()
                .distinctUntilChanged()
                .collectLatest { paid ->
                    // Let the edge settle first; collectLatest cancels this
                    // block if the tier changes again before the delay ends.
                    delay(TIER_EDGE_SETTLE)
                    val previous = settled
                    settled = paid
                    // The first settled value only sets the baseline, so starting up never wipes
                    // the caches.
                    if (previous != null && previous != paid) {
                        reset(reason = tierEdgeReason(paid))
                    }
                }
        }
    }

    private fun journal(reason: String, flushed: ForgottenMeasurements?, keysCleared: ClearedKeys?, cooldowns: Int?) {
        // A linked map keeps the fields in this order in the log. A missing component logs zeros,
        // but a failed cooldown clear logs "not cleared".
        val fields = linkedMapOf(
            "reason" to reason,
            "results" to (flushed?.results ?: 0).toString(),
            "fallback" to (flushed?.fallbackReasons ?: 0).toString(),
            "backoffs" to (flushed?.fetchBackoffs ?: 0).toString(),
            "keys" to (keysCleared?.keys ?: 0).toString(),
            "distrusted" to (keysCleared?.distrustedLegs ?: 0).toString(),
            "cooldowns" to (cooldowns?.toString() ?: "not cleared"),
            "remeasure" to if (realDelay != null) "full sweep queued" else "no real-delay ping",
        )
        DiagnosticLog.info(DiagnosticCategory.SERVER, "Node state reset", fields)
        log("node state reset: $fields")
    }

    private companion object {
        /** How long a tier edge must hold before it triggers a reset. */
        val TIER_EDGE_SETTLE = 15.seconds
    }
}
