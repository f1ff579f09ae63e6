/*
 * Decides for each request whether to try the direct egress first or go straight to the bridge,
 * and remembers a bridge success as a sticky flag. Callers ask claimDirectFirst before a request,
 * then report the outcome through onDirectAnswer, onBridgeAnswer or onBridgeFailed. All four take
 * one mutex, so the flag and the probe timestamp always change together. While sticky, only one
 * direct probe passes per interval, and observers follow the flag through inUse.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Direct-first / bridge-on-failure route decision, with sticky "use the bridge for the next request too"
 * behavior: while sticky, the direct egress is only probed once per [PROBE_INTERVAL_MILLIS].
 *
 * Time flows in only via [clock].
 */
class S3BridgeRoute(private val clock: S3BridgeClock) {

    private val mutex = Mutex()
    private val stickyState = MutableStateFlow(false)
    private var sticky: Boolean
        get() = stickyState.value
        set(value) {
            stickyState.value = value
        }
    private var lastDirectTryMillis = 0L

    /** True while requests stick to the bridge. */
    val inUse: StateFlow<Boolean> = stickyState.asStateFlow()

    /**
     * Returns true if this request should try the direct egress first. Returning false means "go straight
     * to the bridge".
     */
    suspend fun claimDirectFirst(): Boolean = mutex.withLock {
        if (!sticky) return@withLock true
        val now = clock.monotonicMillis()
        // Example: stickiness begins at 10_000 ms, so a request at 50_000 gets false (40_000 <
        // 60_000). One at 70_000 gets true and moves the timestamp, so the other requests in the
        // next minute still go to the bridge.
        if (now - lastDirectTryMillis < PROBE_INTERVAL_MILLIS) return@withLock false
        lastDirectTryMillis = now
        true
    }

    /** The direct egress answered — get out of sticky-bridge. */
    suspend fun onDirectAnswer() {
        mutex.withLock { sticky = false }
    }

    /** The bridge succeeded for this call — stay sticky, starting the probe interval if not yet sticky. */
    suspend fun onBridgeAnswer() {
        mutex.withLock {
            if (!sticky) {
                sticky = true
                lastDirectTryMillis = clock.monotonicMillis()
            }
        }
    }

    /**
     * A bridge attempt failed — leave sticky-bridge, so the next request tries the
     * carrier path at once instead of waiting out [PROBE_INTERVAL_MILLIS].
     */
    suspend fun onBridgeFailed() {
        mutex.withLock { sticky = false }
    }

    companion object {
        const val PROBE_INTERVAL_MILLIS = 60_000L
    }
}
