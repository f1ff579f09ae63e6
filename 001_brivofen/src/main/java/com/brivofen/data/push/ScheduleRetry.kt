package com.brivofen.data.push

import com.brivofen.data.network.runCatchingCancellable
import kotlinx.coroutines.delay

/**
 * Schedules a single retry sync after [delayMs]. Bails out
 * if the session has ended (epoch changed or sessionEnding set) while
 * waiting, so a stale retry can never register against a logged-out session.
 */
internal suspend fun scheduleRetry(registrar: PushRegistrar, delayMs: Long, epoch: Int) {
    delay(delayMs)
    // Checked after the delay, not before, so a teardown that happens while waiting still drops
    // this retry.
    if (epoch != registrar.teardownEpoch.get() || registrar.sessionEnding.get()) return
    runCatchingCancellable { registrar.syncIfNeeded(PushSyncTrigger.RETRY) }.onFailure {
        registrar.warn("scheduled retry failed: ${it.message}")
    }
}
